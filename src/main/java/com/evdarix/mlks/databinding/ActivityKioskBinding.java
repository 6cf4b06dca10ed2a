/*
 * Binds the views of the activity_kiosk layout to typed fields. inflate builds the layout and
 * passes it to bind. bind looks up each required child by id and either returns a binding holding
 * all of them or throws, naming the first id it could not find. The root must be a DrawerLayout,
 * and it also serves as the drawerLayout field.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.evdarix.mlks.R;

public final class ActivityKioskBinding implements ViewBinding {
  @NonNull
  public final DrawerLayout rootView;

  @NonNull
  public final FrameLayout appMainContainer;

  @NonNull
  public final AppBarLayout appbarLayout;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final BottomNavigationView homeBottomNavigationMenu;

  @NonNull
  public final ConstraintLayout linearLayout;

  @NonNull
  public final NavigationView navViewLeft;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Takes views that are already resolved; bind is the path that guarantees none of them is null.
   */
  public ActivityKioskBinding(@NonNull DrawerLayout rootView,
      @NonNull FrameLayout appMainContainer, @NonNull AppBarLayout appbarLayout,
      @NonNull DrawerLayout drawerLayout, @NonNull BottomNavigationView homeBottomNavigationMenu,
      @NonNull ConstraintLayout linearLayout, @NonNull NavigationView navViewLeft,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appMainContainer = appMainContainer;
    this.appbarLayout = appbarLayout;
    this.drawerLayout = drawerLayout;
    this.homeBottomNavigationMenu = homeBottomNavigationMenu;
    this.linearLayout = linearLayout;
    this.navViewLeft = navViewLeft;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for that parent
    // without adding the view. Attachment is then done by hand only when asked, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_kiosk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKioskBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block and skips the return. id still holds
    // the id that failed, so the exception below names the first missing view in lookup order.
    missingId: {
      id = R.id.app_main_container;
      FrameLayout appMainContainer = rootView.findViewById(id);
      if (appMainContainer == null) {
        break missingId;
      }

      id = R.id.appbar_layout;
      AppBarLayout appbarLayout = rootView.findViewById(id);
      if (appbarLayout == null) {
        break missingId;
      }

      // There is no lookup here: the root itself is used. This cast, and the one in the
      // constructor call, throw ClassCastException if the layout root is not a DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.home_bottom_navigation_menu;
      BottomNavigationView homeBottomNavigationMenu = rootView.findViewById(id);
      if (homeBottomNavigationMenu == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      ConstraintLayout linearLayout = rootView.findViewById(id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.nav_view_left;
      NavigationView navViewLeft = rootView.findViewById(id);
      if (navViewLeft == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityKioskBinding((DrawerLayout) rootView, appMainContainer, appbarLayout,
          drawerLayout, homeBottomNavigationMenu, linearLayout, navViewLeft, toolbar);
    }
    // Turns the numeric id into its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
