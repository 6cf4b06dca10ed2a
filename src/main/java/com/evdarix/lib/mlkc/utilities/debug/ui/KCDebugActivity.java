/*
 * Lists a fixed set of Realm model classes in a navigation drawer and, once one is picked, shows
 * every stored object of that class as an HTML table in a WebView. Columns come from reflection
 * over the class's getter methods. Clicking a column header calls back into the activity through a
 * JavaScript bridge, which changes the sort state and renders the table again. The fields
 * selectedClass, sortColumn and sortDescending carry state between the drawer handler, the bridge
 * and renderTable. onCreate must register the bridge before any page calls it.
 */
package com.evdarix.lib.mlkc.utilities.debug.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.evdarix.lib.mlkc.R;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTicket;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.model.Tag;
import com.evdarix.lib.mlkc.model.carousel.KCCarousel;
import com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide;
import com.evdarix.lib.mlkc.utilities.Utils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KCDebugActivity extends AppCompatActivity
	implements NavigationView.OnNavigationItemSelectedListener {

	@NonNull
	public static final String TAG = KCDebugActivity.class.getSimpleName();

	@NonNull
	public static final List<Class<? extends RealmObject>> REALM_CLASSES;

	static {
		// The order of this list sets the order of the drawer menu items.
		REALM_CLASSES = new ArrayList<Class<? extends RealmObject>>() {{
			add(KCCategory.class);
			add(KCTitle.class);
			add(KCVersion.class);
			add(KCIssue.class);
			add(KCIssueRelease.class);
			add(KCIssueArticle.class);
			add(KCMember.class);
			add(KCProduct.class);
			add(KCSale.class);
			add(KCTerm.class);
			add(KCTicket.class);
			add(KCRight.class);
			add(KCConsumable.class);
			add(KCCarousel.class);
			add(KCCarouselSlide.class);
			add(Tag.class);
		}};
	}

	/**
	 * While null, rows keep the order the query returns. Otherwise it is used as the Realm field
	 * name for sort, so it has to match a real field.
	 */
	@Nullable
	public String sortColumn = null;
	public boolean sortDescending = false;

	/**
	 * Stays null until a drawer item is chosen, and renderTable does nothing while it is null.
	 */
	@Nullable
	public Class<? extends RealmObject> selectedClass = null;

	/**
	 * Registered under the JavaScript name ml_web_bridge. The page's ml.trigger passes an event
	 * name and its params as a JSON string.
	 */
	public class WebBridge {
		@JavascriptInterface
		public void trigger(final String event, final String data) {
			// Bridge calls arrive on a background thread; the WebView must be updated on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the sort event is handled; any other event is ignored.
					if (TextUtils.equals(event, "sort")) {
						try {
							JSONObject obj = new JSONObject(data);
							String name = obj.getString("name");

							// Clicking the current column again flips the direction, and a new
							// column starts descending. Example: clicking title gives title
							// descending, and a second click gives ascending.
							if (sortColumn != null && TextUtils.equals(name, sortColumn)) {
								sortDescending = !sortDescending;
							}
							else {
								sortColumn = name;
								sortDescending = true;
							}

							renderTable();
						}
						catch (Throwable e) {
							// Any failure lands here, such as malformed JSON, a missing name, or
							// Realm rejecting the field in sort inside renderTable. The state is
							// then reset to unsorted and the table is drawn again.
							e.printStackTrace();
							sortDescending = false;
							sortColumn = null;
							renderTable();
						}
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// With the drawer open, back closes it instead of leaving the activity.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kcdebug);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(Color.LTGRAY);
		toolbar.setTitleTextColor(Color.BLACK);

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
			this, drawer, toolbar,
			R.string.navigation_drawer_open_kcdebug,
			R.string.navigation_drawer_close_kcdebug
		);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Menu titles are display names, and onNavigationItemSelected maps a title back through
		// findClassByName, so two classes with the same display name would both select the first.
		for (Class<? extends RealmObject> cls : REALM_CLASSES) {
			navigationView.getMenu().add(getDisplayName(cls));
		}

		final WebView view = findViewById(R.id.webview_kcdebug);
		view.getSettings().setJavaScriptEnabled(true);
		// This name must match the one the generated page script checks for.
		view.addJavascriptInterface(new WebBridge(), "ml_web_bridge");
		// The drawer starts open because no class is selected yet and the WebView is empty.
		drawer.openDrawer(GravityCompat.START);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.kcdebug, menu);
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Concatenation turns the CharSequence title into a String, and a null title becomes
		// "null", which matches no class.
		String name = "" + item.getTitle();
		selectedClass = findClassByName(name);
		// A newly chosen class starts unsorted, since the old column may not exist on it.
		sortColumn = null;
		sortDescending = false;
		renderTable();

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Nullable
	public final Class<? extends RealmObject> findClassByName(String name) {
		for (Class<? extends RealmObject> cls : REALM_CLASSES) {
			if (getDisplayName(cls).equals(name)) {
				return cls;
			}
		}

		return null;
	}

	@NonNull
	public final String getDisplayName(@NonNull Class<? extends RealmObject> cls) {
		String className = cls.getSimpleName();
		if (className.startsWith("KC")) {
			className = className.substring(2);
		}

		String suffix = "RealmProxy";
		if (className.endsWith(suffix)) {
			className = className.substring(0, className.length() - suffix.length());
		}

		return className;
	}

	/**
	 * Derives columns, queries every object, writes the whole page as one string and loads it,
	 * replacing the previous page.
	 */
	public final void renderTable() {
		if (selectedClass == null) {
			return;
		}

		List<String> columns = new ArrayList<>();
		List<Method> methods = new ArrayList<>();
		Map<Class<? extends RealmObject>, Method> referenceIdMethods = new HashMap<>();

		// Get all getter methods
		Method[] classMethods = selectedClass.getDeclaredMethods();
		// Only methods declared on the class itself are considered, and getDeclaredMethods gives
		// no fixed order, so column order can vary.
		for (Method method : classMethods) {
			if (!method.getName().startsWith("get") || Modifier.isStatic(method.getModifiers())) {
				continue;
			}

			// Turns the getter name into a column name, for example getTitle into title.
			String column = method.getName().substring(3);
			column = column.substring(0, 1).toLowerCase() + column.substring(1);

			// Consider objectId first
			if ("objectId".equals(column)) {
				// objectId is moved to index 0; the header row prints it as the fixed id column
				// and skips it in the loop.
				methods.add(0, method);
				columns.add(0, column);
				continue;
			}

			// A getRawX getter is replaced by a static getX when one exists. Example: getRawStatus
			// looks for static getStatus, and the column rawStatus becomes status.
			if (column.startsWith("raw")) {
				boolean processed = false;
				for (Method staticMethod : classMethods) {
					if (staticMethod.getName().equals("get" + method.getName().substring(6)) &&
						Modifier.isStatic(staticMethod.getModifiers())) {
						methods.add(staticMethod);
						column = column.substring(3, 4).toLowerCase() + column.substring(4);
						columns.add(column);
						processed = true;
						break;
					}
				}

				if (processed) {
					continue;
				}
			}

			// Non-raw getters, and raw ones without a static partner, are used as they are.
			methods.add(method);
			columns.add(column);
		}

		// Get objects
		Realm realm = Utils.getRealmInstance();
		RealmResults results = realm.where(selectedClass).findAll();

		// The sort is applied to the query results, so a column name that is not a Realm field
		// throws here.
		if (sortColumn != null) {
			results = results.sort(sortColumn, sortDescending ? Sort.DESCENDING : Sort.ASCENDING);
		}

		StringBuilder sb = new StringBuilder();

		sb.append("<!DOCTYPE html>\n");
		sb.append("<html><head><meta name=\"viewport\" content=\"width=device-width, ");
		sb.append("user-scalable=no\"><title>Debug");
		sb.append("</title>\n");
		sb.append("<style type=\"text/css\">\n");
		sb.append("html, body { margin: 0; padding: 0 }\n");
		sb.append("table { border: 1px solid #ccc; border-collapse: collapse }\n");
		sb.append("table tr.selected { background-color: #ccc }\n");
		sb.append("table tr th.selected { background-color: #aaa }\n");
		sb.append("table tr { -webkit-tap-highlight-color: rgba(0, 0, 0, 0) }\n");
		sb.append("table th { border: 1px solid #aaa; padding: 10px; white-space: nowrap; ");
		sb.append("font-family: 'Helvetica'; background-color: #ddd }\n");
		sb.append("table td { border: 1px solid #aaa; padding: 10px; font-family: 'Helvetica'; ");
		sb.append("font-size: 14px }\n");
		sb.append("table td:not(.large) { white-space: nowrap }\n");
		sb.append("\n</style>\n<script>\n");
		// The inline script defines ml.trigger. On Android it forwards the event and the
		// JSON-stringified params to ml_web_bridge.trigger when that bridge exists; on iOS it
		// loads a js-frame iframe; elsewhere it does nothing.
		sb.append("(function(){var isAndroid,isIOS,ml;ml={},isIOS=navigator.userAgent.match(/(iPad|");
		sb.append("iPhone|iPod)/i)?!0:!1,isAndroid=-1!==navigator.userAgent.toLowerCase().");
		sb.append("indexOf(\"android\"),ml.trigger=isIOS?function(event,params){var iframe;return ");
		sb.append("null==params&&(params={}),iframe=document.createElement(\"IFRAME\"),iframe.");
		sb.append("setAttribute(\"src\",\"js-frame:\"+event+\":\"+encodeURIComponent(JSON.");
		sb.append("stringify(params))),document.documentElement.appendChild(iframe),iframe.");
		sb.append("parentNode.removeChild(iframe),iframe=null}:isAndroid?function(event,params){");
		sb.append("return null==params&&(params={}),\"undefined\"!=typeof ml_web_bridge&&null!==");
		sb.append("ml_web_bridge?\"function\"==typeof ml_web_bridge.trigger?ml_web_bridge.trigger(");
		sb.append("event,JSON.stringify(params)):void 0:void 0}:function(event,params){");
		sb.append("null==params&&(params={})},this.ml=ml}).call(this);");
		sb.append("\n</script></head><body>");
		sb.append("<table>");

		sb.append("<thead>");
		sb.append("<tr>");

		sb.append("<th>id</th>");
		for (String column : columns) {
			if (column.equals("objectId")) {
				continue;
			}

			// The active sort column is highlighted and gets a down arrow for descending or an up
			// arrow for ascending.
			if (TextUtils.equals(sortColumn, column)) {
				String marker = "";
				if (sortDescending) {
					marker = "\u2193";
				}
				else {
					marker = "\u2191";
				}

				sb.append("<th class=\"selected\" onclick=\"ml.trigger('sort',{name:'");
				sb.append(column);
				sb.append("'});return false;\">");
				sb.append(marker);
				sb.append(" ");
				sb.append(column);
				sb.append("</th>");
			}
			else {
				// Other headers mark themselves selected at once on click, before the bridge
				// renders the page again.
				sb.append("<th onclick=\"ml.trigger('sort',{name:'");
				sb.append(column);
				sb.append("'});this.className='selected';return false;\">");
				sb.append(column);
				sb.append("</th>");
			}
		}

		sb.append("</tr>");
		sb.append("</thead>");

		try {
			for (Object object : results) {
				// Reassigned only in the RealmObject branch; it starts as the first method but is
				// not read there before that.
				Method idMethod = methods.get(0);

				sb.append("<tr>");
				for (Method method : methods) {
					Object resCell = null;

					// Static methods from the raw pairing receive the row object as their last
					// argument and null for the rest. Before API 26, getParameterCount is
					// unavailable, so the cell stays null and prints as null.
					if (Modifier.isStatic(method.getModifiers())) {
						if (Build.VERSION.SDK_INT >= 26) {
							int paramsCount = method.getParameterCount();
							if (paramsCount > 0) {
								Object[] params = new Object[paramsCount];
								params[paramsCount - 1] = object;
								resCell = method.invoke(null, params);
							}
						}
					}
					else {
						resCell = method.invoke(object);
					}

					// Referenced objects are shown as DisplayName@objectId. The getObjectId lookup
					// is cached per class, and a null result is cached too (told apart by
					// containsKey), so a missing method is looked up only once.
					if (resCell instanceof RealmObject) {
						Class<? extends RealmObject> cls = (Class<? extends RealmObject>) resCell.getClass();
						idMethod = referenceIdMethods.get(cls);
						if (idMethod == null && !referenceIdMethods.containsKey(cls)) {
							try {
								idMethod = resCell.getClass().getMethod("getObjectId");
							}
							catch (NoSuchMethodException e) {
								e.printStackTrace();
							}
							referenceIdMethods.put(cls, idMethod);
						}

						if (idMethod != null) {
							sb.append("<td>");
							sb.append(getDisplayName(cls));
							sb.append("@");
							sb.append(idMethod.invoke(resCell));
							sb.append("</td>");
						}
						else {
							sb.append("<td>null</td>");
						}
					}
					else {
						// Concatenation prints null as "null". Text starting with { gets the large
						// class, which lets it wrap inside pre, while other cells stay on one
						// line. Both are HTML-escaped.
						String res = "" + resCell;
						if (res.startsWith("{")) {
							sb.append("<td class=\"large\"><pre><code>");
							sb.append(Html.escapeHtml(res));
							sb.append("</code></pre></td>");
						}
						else {
							sb.append("<td>");
							sb.append(Html.escapeHtml(res));
							sb.append("</td>");
						}
					}
				}
				sb.append("</tr>");
			}
		}
		catch (IllegalAccessException | InvocationTargetException e) {
			// A reflection failure ends the row loop early, so the table keeps the rows written so
			// far and possibly a partly written one.
			e.printStackTrace();
		}

		sb.append("</table>");
		sb.append("</body></html>");

		final WebView view = findViewById(R.id.webview_kcdebug);
		// There is no base URL, so the page relies only on its inline style and script.
		view.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
	}
}
