/*
 * Displays one title's selected issue (cover, action buttons, blurred background, version picker,
 * and horizontal lists of add-ins and other issues) and passes most user actions to a presenter.
 * onCreate builds the presenter and both adapters from the root activity, and onCreateView
 * inflates and wires the views. onViewCreated then hands the title id from the arguments to the
 * presenter, which calls back the show methods. showSelectedIssue subscribes to the presenter's
 * status stream for that issue and maps each status to button labels and a cover state. resetViews
 * drops that subscription and hides the optional controls before another issue or version loads.
 * onDestroyView releases view-bound work, and onDestroy releases the presenter and adapters.
 */
package com.evdarix.mlks.module.kiosk.title;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.utilities.KSDateFormatter;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.kiosk.title.adapters.HorizontalIssueAdapter;
import com.evdarix.mlks.module.kiosk.title.views.ButtonIcon;
import com.evdarix.mlks.module.kiosk.title.views.ButtonIconFavorite;
import com.evdarix.mlks.module.kiosk.title.views.ButtonIconPreview;
import com.evdarix.mlks.module.kiosk.title.views.CoverTitleView;
import com.evdarix.mlks.module.kiosk.title.views.ModeArticleDialogFragment;
import com.evdarix.mlks.module.kiosk.title.views.SelectVersionDialog;
import com.evdarix.mlks.module.kiosk.title.views.ZoomedImageView;
import com.evdarix.mlks.utils.ViewUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.realm.RealmResults;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

public class KSKioskTitleV2Fragment extends KSFragment implements KSKioskTitleV2Contract.View, SelectVersionDialog.Listener, CoverTitleView.CoverListener
{
	public static final String TAG = KSKioskTitleV2Fragment.class.getSimpleName();
	/**
	 * Argument keys written by newInstance and read back in onViewCreated.
	 */
	private static final String TITLE_OBJECT_ID_KEY = "TITLE_OBJECT_ID_KEY";
	private static final String TITLE_NAME_KEY = "TITLE_NAME_KEY";

	public KSKioskTitleV2Contract.Presenter presenter;
	/**
	 * Shown as the text of issueTitleText for every issue, instead of any per-issue title.
	 */
	public String titleName = "";
	public FrameLayout rootLayout;
	public FrameLayout containerNativeAd;
	public ImageView backgroundImage;
	public TextView articleModeText;
	public TextView issueDateText;
	public TextView issueTitleText;
	public ZoomedImageView zoomedImageView;
	public CoverTitleView coverTitleView;
	public TextView mainActionButton;
	public TextView zoomedMainActionButton;
	public ButtonIconPreview previewButton;
	public ButtonIcon summaryButton;
	public TextView versionText;
	public View versionButton;
	public ProgressBar loadingProgress;

	public TextView connectionButton;
	public ButtonIconFavorite favoriteButton;

	public RecyclerView otherIssuesRecycler;
	public HorizontalIssueAdapter otherIssuesAdapter;
	public RecyclerView addinsRecycler;
	public HorizontalIssueAdapter addinsAdapter;
	public TextView allIssuesText;

	public TextView addinsTitleText;

	/**
	 * Holds the status subscription made in showSelectedIssue; cleared by resetViews and
	 * onDestroyView so an earlier issue's stream cannot keep changing the buttons.
	 */
	public CompositeDisposable disposables;
	public KSConfiguration configuration;
	/**
	 * Taken from the root activity in onCreate and set to null in onDestroy, so every emit checks
	 * it first.
	 */
	@Nullable
	public PublishSubject<KSEvent> eventSubject;
	/**
	 * The issue last passed to showSelectedIssue; the zoomed view uses it for its expanded cover,
	 * and it is set to null when the view is destroyed.
	 */
	public KCIssue selectedIssue;

	/**
	 * Only the title's object id and name go into the arguments; the presenter reloads the content
	 * from the id in onViewCreated.
	 */
	public static KSKioskTitleV2Fragment newInstance(@NonNull KCTitle title) {
		KSKioskTitleV2Fragment fragment = new KSKioskTitleV2Fragment();
		Bundle bundle = new Bundle();
		bundle.putString(TITLE_OBJECT_ID_KEY, title.getObjectId());
		bundle.putString(TITLE_NAME_KEY, title.getName());
		fragment.setArguments(bundle);
		return fragment;
	}

	@Nullable
	@Override
	public String getTitle(@NonNull final Context context)
	{
		// The same string resource is returned whatever title is shown.
		return context.getString(R.string.fragment_catalog_favorite_title);
	}

	@Override
	public void notifyLoadingStatus(boolean loading)
	{
		ViewUtils.switchVisibility(this.loadingProgress, (loading) ? View.VISIBLE : View.GONE );
	}

	@Override
	public void onClickCover() {
		// Cover state 5 is the one set for issue status 5, so tapping it runs the main action.
		// State 0 (set for statuses 0 and 1) opens the zoomed cover. In any other state the tap
		// does nothing; for example, status 3 sets cover state 2, so the tap is ignored.
		if (this.coverTitleView.getState() == 5) {
			this.presenter.onMainAction();
		} else if (this.coverTitleView.getState() == 0 && this.zoomedImageView != null) {
			if (eventSubject != null) {
				eventSubject.onNext(new KSEvent(KSEvent.Event.TITLE_V2_ON_CLICK_ZOOM, null ));
			}
			// With no selected issue, the zoomed view is shown without a new cover being set.
			if (this.selectedIssue != null) {
				this.zoomedImageView.setExpandedCover(getContext(), this.selectedIssue);
			}
			this.zoomedImageView.show();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a root activity, the setup below is skipped, and onCreateView also returns null,
		// so no view is built.
		if( mRootActivity == null ) {
			return;
		}
		Context context = mRootActivity.getApplicationContext();
		configuration = mRootActivity.getAppConfiguration();
		eventSubject = mRootActivity.getKSEvents();
		presenter = new KSKioskTitleV2Presenter(this, mRootActivity);
		// Both lists use the same issue font from the configuration.
		addinsAdapter = new HorizontalIssueAdapter(mRootActivity, configuration.frontIssueFontFace(context));
		otherIssuesAdapter = new HorizontalIssueAdapter(mRootActivity, configuration.frontIssueFontFace(context));
		disposables = new CompositeDisposable();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if( mRootActivity == null ) {
			return null;
		}
		Context context = getContext();
		if (context == null) {
			return null;
		}

		// attachToRoot is false because the fragment's container attaches the returned view
		// itself.
		rootLayout = (FrameLayout) inflater.inflate( R.layout.titlev2_fragment, container, false );
		rootLayout.setBackgroundColor( configuration.themeMainBackgroundColor() );
		containerNativeAd = rootLayout.findViewById(R.id.containerNativeAd);

		coverTitleView = rootLayout.findViewById( R.id.viewCoverTitle );

		mainActionButton = rootLayout.findViewById( R.id.buttonMainAction );
		zoomedMainActionButton = rootLayout.findViewById( R.id.buttonMainActionZoomed );
		previewButton = rootLayout.findViewById( R.id.buttonPreview );
		summaryButton = rootLayout.findViewById( R.id.buttonSummary );
		versionButton = rootLayout.findViewById( R.id.buttonVersion );
		versionText = rootLayout.findViewById( R.id.buttonVersionText );
		connectionButton = rootLayout.findViewById( R.id.buttonConnection );
		favoriteButton = rootLayout.findViewById( R.id.buttonFavorite );

		issueDateText = rootLayout.findViewById( R.id.textSelectedIssueDate );
		issueTitleText = rootLayout.findViewById( R.id.textSelectedIssueTitle );
		articleModeText = rootLayout.findViewById( R.id.textSelectedIssueArticleMode );
		zoomedImageView = rootLayout.findViewById( R.id.zoomedImageView );
		backgroundImage = rootLayout.findViewById( R.id.backgroundSelectedIssue );
		loadingProgress = rootLayout.findViewById( R.id.progressLoading );

		articleModeText.setTypeface( configuration.frontIssueTitleFontFace() ); 
		issueTitleText.setTypeface( configuration.frontIssueTitleFontFace() );
		mainActionButton.setTypeface( configuration.frontIssueFontFace( mRootActivity ) );
		zoomedMainActionButton.setTypeface( configuration.frontIssueFontFace( mRootActivity ) );
		versionText.setTypeface( configuration.frontIssueFontFace( mRootActivity ) );
		connectionButton.setTypeface( configuration.frontIssueFontFace( mRootActivity ) );

		// Registers this fragment as the cover listener, which routes cover taps to onClickCover.
		coverTitleView.setZoom(this);

		ViewUtils.setIndterminateProgressColor(loadingProgress, ContextCompat.getColor(context, R.color.theme_primary));

		addinsTitleText = this.rootLayout.findViewById( R.id.textAddins );
		addinsTitleText.setTypeface( configuration.frontIssueFontFace( mRootActivity ) );

		addinsRecycler = this.rootLayout.findViewById( R.id.recyclerAddins );
		allIssuesText = this.rootLayout.findViewById( R.id.textAllIsssues );
		allIssuesText.setTypeface( configuration.frontIssueFontFace( mRootActivity ) );

		otherIssuesRecycler = this.rootLayout.findViewById(  R.id.recyclerOtherIssues );
		// Both recyclers get a horizontal linear layout and the adapters made in onCreate.
		setupRecycler(rootLayout, otherIssuesRecycler, otherIssuesAdapter );
		setupRecycler(rootLayout, addinsRecycler, addinsAdapter );

		// Runs last because it needs every view and both adapters already in place.
		this.setListeners();

		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// presenter is null if onCreate returned early.
		if (this.presenter != null) {
			this.presenter.destroy();
			this.presenter = null;
		}

		addinsAdapter.destroy();
		otherIssuesAdapter.destroy();

		this.eventSubject = null;
		// Once this is null, the article-mode click listener does nothing.
		this.mRootActivity = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Listeners go first so no click reaches the presenter during teardown. Subscriptions are
		// disposed next so status callbacks stop writing to views that are being dropped.
		this.clearListeners();
		disposables.clear();
		// Cancels any pending blurred-background load into the view being destroyed.
		Glide.with(getContext()).clear(backgroundImage);
		if (this.coverTitleView != null) {
			this.coverTitleView.destroy();
			this.coverTitleView = null;
		}
		if (this.presenter != null) {
			// Only clear() is called here; destroy() waits for onDestroy because the fragment can
			// build a new view with the same presenter.
			this.presenter.clear();
		}
		this.selectedIssue = null;
		// The adapters are detached but kept; a new view attaches them again through
		// setupRecycler.
		this.addinsRecycler.setAdapter(null);
		this.otherIssuesRecycler.setAdapter(null);
		this.zoomedImageView.clear();
		this.zoomedImageView = null;
		super.onDestroyView();
	}

	@Override
	public void onSelectVersion(KCVersion version) {
		// Resets first so the old status subscription and optional buttons do not carry over while
		// the presenter loads the new version.
		resetViews();
		presenter.onSelectVersion( version );
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without arguments, nothing is loaded and titleName keeps its current value.
		if (null != getArguments()) {
			this.titleName = getArguments().getString(TITLE_NAME_KEY);
			this.presenter.initContent(getArguments().getString(TITLE_OBJECT_ID_KEY));
		}
	}

	@Override
	public void showAddins(@NonNull RealmResults<KCIssue> addins) {
		// An empty list leaves the section as it is; after resetViews, that means it stays hidden.
		if( !addins.isEmpty() ) {
			ViewUtils.switchVisibility(addinsTitleText, View.VISIBLE, false);
			ViewUtils.switchVisibility(this.addinsRecycler, View.VISIBLE, false);
			addinsAdapter.updateData(addins);
		}
	}

	@Override
	public void showArticleMode() {
		ViewUtils.switchVisibility(articleModeText, View.VISIBLE);
	}

	@Override
	public void showFavoriteButton() {
		ViewUtils.switchVisibility(this.favoriteButton, View.VISIBLE);
	}

	@Override
	public void showLoginButton(boolean showLogin) {
		ViewUtils.switchVisibility(connectionButton, (showLogin) ? View.VISIBLE : View.GONE );
		// Called after the connection button's visibility changes, because showSignInText depends
		// on that visibility.
		this.showSignInText();
	}

	@Override
	public void showOtherIssues(@NonNull RealmResults<KCIssue> otherIssues) {
		if( !otherIssues.isEmpty() ) {
			ViewUtils.switchVisibility(allIssuesText, View.VISIBLE, false);
			ViewUtils.switchVisibility(this.otherIssuesRecycler, View.VISIBLE, false);
			otherIssuesAdapter.updateData(otherIssues);
		}
	}

	@Override
	public void showPreview( boolean showPreview, boolean shouldAnimate ) {
		// Visibility is set without the helper's extra flag, then the button's own show call
		// decides whether to animate.
		ViewUtils.switchVisibility(previewButton, (showPreview) ? View.VISIBLE : View.GONE, false );
		previewButton.show(shouldAnimate);
	}

	@Override
	public void showSelectedIssue(@NonNull final KCIssue issue, boolean favorite) {
		// Stored before the context check, so the zoomed view can still use it if the context is
		// gone.
		this.selectedIssue = issue;

		Context context = this.getContext();
		if (context == null) {
			return;
		}

		coverTitleView.setCover(context, issue);

		addinsTitleText.setText(configuration.getTitleV2AddinsTitle(context, this.selectedIssue));

		// Each status emission rewrites both action buttons and the cover state. The error
		// consumer changes nothing, so a failed stream leaves the last shown state in place.
		disposables.add( presenter.observeStatus(this.selectedIssue.getObjectId()).subscribe(new Consumer<KSKioskTitleV2Contract.Status>() {
			@Override
			public void accept(@NonNull final KSKioskTitleV2Contract.Status issueInfo) throws Exception {
				ViewUtils.switchVisibility(mainActionButton, View.VISIBLE );
				// The zoomed button is hidden only for status 5; showSignInText below may show it
				// again as a sign-in button.
				ViewUtils.switchVisibility(zoomedMainActionButton, (issueInfo.getIssueStatus() == 5) ? View.GONE : View.VISIBLE );

				// issue status and cover state use different numbering
				switch (issueInfo.getIssueStatus()) {
					case 0:
						// The localized price is inserted into the purchasable label.
						mainActionButton.setText(getString(R.string.ks_core_issue_status_purchasable , issueInfo.getLocalizedPrice()));
						zoomedMainActionButton.setText(getString(R.string.ks_core_issue_status_purchasable , issueInfo.getLocalizedPrice()));
						coverTitleView.changeState(0);
						break;
					case 1:
						mainActionButton.setText(R.string.ks_core_issue_status_downloadable);
						zoomedMainActionButton.setText(R.string.ks_core_issue_status_downloadable);
						coverTitleView.changeState(0);
						break;
					case 3:
						mainActionButton.setText(R.string.ks_core_issue_status_downloadable);
						zoomedMainActionButton.setText(R.string.ks_core_issue_status_downloadable);
						coverTitleView.changeState(2);
						break;
					case 2:
						mainActionButton.setText(R.string.ks_core_issue_status_downloading);
						zoomedMainActionButton.setText(R.string.ks_core_issue_status_downloading);
						// Only the downloading case passes a progress value to the cover.
						coverTitleView.changeState(1, issueInfo.getDownloadProgress());
						break;
					case 4:
						mainActionButton.setText(R.string.ks_core_issue_status_installing);
						zoomedMainActionButton.setText(R.string.ks_core_issue_status_installing);
						coverTitleView.changeState(3);
						break;
					case 5:
						mainActionButton.setText(R.string.ks_core_issue_status_read);
						coverTitleView.changeState(5);
						break;
				}
				// Runs after every emission because the zoomed button may have just been hidden
				// for status 5.
				KSKioskTitleV2Fragment.this.showSignInText();
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(@NonNull final Throwable throwable ) throws Exception {
			}
		}));
		updateFavoriteButton(favorite);
		issueTitleText.setText( titleName );
		// With no date, the previous text stays, yet the field is still made visible below.
		if(issue.getDate() != null) {
			issueDateText.setText(KSDateFormatter.getInstance().mediumFormat(issue.getDate()));
		}
		ViewUtils.switchVisibility(issueDateText, View.VISIBLE, false);

		// The blurred path first cancels the previous load, then uses the placeholder color for
		// both loading and a null cover. It applies a blur with radius 35 and sampling 7, then the
		// configured color filter, and caches both source and result on disk.
		if (configuration.kioskEnableBlurredBackground()) {
			Glide.with(this.getContext()).clear(backgroundImage);
			RequestOptions myOptions = new RequestOptions().dontAnimate()
					.placeholder(new ColorDrawable(configuration.kioskBlurredBackgroundPlaceHolderColor()))
					.fallback(new ColorDrawable(configuration.kioskBlurredBackgroundPlaceHolderColor()))
					.transforms(new BlurTransformation(35, 7), new ColorFilterTransformation(configuration.frontIssueViewBackgroundColorFilter()))
					.diskCacheStrategy(DiskCacheStrategy.ALL);
			Glide.with(this.getContext()).load(KCIssue.cover(issue)).apply(myOptions).into(backgroundImage);
		} else {
			// Without blur, the background is a flat color.
			backgroundImage.setBackgroundColor(configuration.kioskBlurredBackgroundPlaceHolderColor());
		}
	}

	@Override
	public void showSummary() {
		ViewUtils.switchVisibility(summaryButton, View.VISIBLE, false);
	}

	@Override
	public void showVersions(@NonNull final RealmResults<KCVersion> versions, int selectedIndex) {
		// The version button appears only when there are at least two versions; with one or none
		// it stays as resetViews left it. selectedIndex must be a valid index into versions.
		if (versions.size() > 1) {
			ViewUtils.switchVisibility(versionButton, View.VISIBLE, false);
			versionText.setText(versions.get(selectedIndex).getName());
			versionButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The dialog reports the choice back to onSelectVersion because this fragment
					// is passed as its listener.
					SelectVersionDialog.newInstance(getContext(), versions, KSKioskTitleV2Fragment.this );
				}
			});
		}
	}

	@Override
	public void toggleCurrentTitleIsFavorite(boolean isFavorite) {
		updateFavoriteButton(isFavorite);

		// A toast appears only when the title is added, not when it is removed.
		if( isFavorite ) {
			Toast.makeText(getContext(), R.string.ks_kiosk_front_issue_view_detail_added_favorite, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Puts the screen back in a neutral state before new content arrives: the status subscription
	 * is dropped, the cover goes to state 4, and optional controls are hidden. The date text and
	 * the loading spinner are left as they are.
	 */
	public final void resetViews() {
		this.disposables.clear();
		this.updateFavoriteButton(false);
		coverTitleView.changeState(4);

		ViewUtils.switchVisibility(favoriteButton, View.GONE );
		ViewUtils.switchVisibility(previewButton, View.GONE );
		ViewUtils.switchVisibility(summaryButton, View.GONE );
		ViewUtils.switchVisibility(versionButton, View.GONE );


		ViewUtils.switchVisibility(allIssuesText, View.GONE );
		ViewUtils.switchVisibility(addinsTitleText, View.GONE );
		ViewUtils.switchVisibility(addinsRecycler, View.GONE );
		ViewUtils.switchVisibility(otherIssuesRecycler, View.GONE );
		ViewUtils.switchVisibility(articleModeText, View.GONE );
		ViewUtils.switchVisibility(mainActionButton, View.GONE );
		ViewUtils.switchVisibility(zoomedMainActionButton, View.GONE );
		ViewUtils.switchVisibility(connectionButton, View.GONE );
	}

	public final void updateFavoriteButton(boolean favorite) {
		this.favoriteButton.show(favorite);
	}

	public final void showSignInText() {
		// When the zoomed button is hidden (status 5) and the login button is visible, the zoomed
		// button is reused as a sign-in button.
		if (zoomedMainActionButton.getVisibility() == View.GONE  && connectionButton.getVisibility() == View.VISIBLE) {
			this.zoomedMainActionButton.setText(R.string.common_signin_button_text);
			ViewUtils.switchVisibility(zoomedMainActionButton, View.VISIBLE );
		}
	}

	public final void setListeners()
	{
		articleModeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing after onDestroy has cleared the root activity.
				if(mRootActivity != null){
					KSRootActivity menuActivity = mRootActivity;
					menuActivity.pushFragmentToBackStack(new ModeArticleDialogFragment());
				}
			}
		});

		coverTitleView.setPlayPauseListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				presenter.onMainAction();
			}
		});

		mainActionButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				presenter.onMainAction();
			}
		} );

		zoomedMainActionButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// The zoomed view is closed before any action starts.
				zoomedImageView.hide();

				// The action is chosen from the label: if showSignInText set the sign-in text, it
				// starts login; otherwise it runs the main action.
				if (!TextUtils.isEmpty(zoomedMainActionButton.getText()) && zoomedMainActionButton.getText().equals(getString(R.string.common_signin_button_text))) {
					presenter.onClickLoginButton();
				} else {
					presenter.onMainAction();
				}
			}
		} );

		previewButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				presenter.onClickPreview();
			}
		} );

		summaryButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				presenter.onClickSummary();
			}
		} );

		favoriteButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				presenter.toggleCurrentTitleIsFavorite();
			}
		} );
		
		connectionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				presenter.onClickLoginButton();
			}
		} );
		
		addinsAdapter.setListener(new HorizontalIssueAdapter.Listener()
		{
			@Override
			public void onClickHorizontalIssue(KCIssue issue, HorizontalIssueAdapter.ViewHolder holder)
			{
				// Hides the tapped item's download button, clears the current issue's views, and
				// then asks the presenter to load the tapped add-in.
				ViewUtils.switchVisibility(holder.downloadButtonView, View.INVISIBLE);
				resetViews();
				presenter.onClickAddin(issue);
			} 
		} );

		otherIssuesAdapter.setListener( new HorizontalIssueAdapter.Listener()
		{
			@Override
			public void onClickHorizontalIssue(KCIssue issue, HorizontalIssueAdapter.ViewHolder holder)
			{
				ViewUtils.switchVisibility(holder.downloadButtonView, View.INVISIBLE);
				resetViews();
				presenter.onClickOtherIssue(issue );
			} 
		} );

	}

	public final void clearListeners()
	{
		// Unsets each listener that setListeners attached, so the views and adapters stop holding
		// this fragment.
		articleModeText.setOnClickListener( null );
		coverTitleView.setPlayPauseListener(null);
		mainActionButton.setOnClickListener( null );
		zoomedMainActionButton.setOnClickListener( null );
		previewButton.setOnClickListener( null );
		summaryButton.setOnClickListener( null );
		favoriteButton.setOnClickListener( null );
		connectionButton.setOnClickListener(null);
		addinsAdapter.setListener(null);
		otherIssuesAdapter.setListener(null);
	}
	
	public final void setupRecycler( @NonNull final View rootView, @NonNull final RecyclerView recycler, @NonNull final HorizontalIssueAdapter adapter )
	{
		// The rootView parameter plays no part in the setup.
		recycler.setLayoutManager( new LinearLayoutManager( getContext(), LinearLayoutManager.HORIZONTAL, false ) );
		recycler.setAdapter( adapter );
	}

}
