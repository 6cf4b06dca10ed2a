/*
 * Shows one stored feed article in a WebView as HTML built here, with a share action and a
 * subscription box whose buttons call back into Kotlin. onCreate looks the article up in Realm by
 * the mid from saved state or arguments, and onViewCreated configures the WebView and loads
 * buildHtml(); if the lookup fails, the fragment posts a back press and the view setup does
 * nothing. Tapped links go through WebClient to openUrl. JSInterface, exposed to page script as
 * app, can swap in the subscribe page, and the articleShown flag makes the home button reload the
 * article afterwards.
 */
package com.evdarix.mlks.module.feed.article

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.databinding.ScreenArticleFragmentBinding
import com.evdarix.mlks.module.base.KSFragment

class ArticleFragment : KSFragment() {

    companion object {
        /**
         * Delegates to the id variant, so only the article's mid is stored in the arguments;
         * onCreate reads the full object back from Realm.
         */
        fun newInstance(article: KCFeedArticle): ArticleFragment {
            return newInstance(article.mid)
        }

        /**
         * The ARTICLE_MID key is also read by onCreate and written by onSaveInstanceState, so all
         * three must use the same key.
         */
        fun newInstance(articleId: String): ArticleFragment {
            val fragment = ArticleFragment()
            val arguments = Bundle()
            arguments.putString("ARTICLE_MID", articleId)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Runs the page's activateLigatus() script; does nothing when binding is null, that is
         * before onCreateView or after onDestroyView.
         */
        fun activateLigatus(fragment: ArticleFragment) {
            fragment.binding?.screenArticleFragmentWebview?.loadUrl("javascript:activateLigatus()")
        }
    }

    /**
     * Non-null only between onCreateView and onDestroyView; getBinding() throws outside that
     * window.
     */
    private var binding: ScreenArticleFragmentBinding? = null
    var articleMid: String? = null
    /**
     * Left uninitialised when the Realm lookup fails, which onViewCreated checks before using it.
     */
    lateinit var article: KCFeedArticle
    var optionsMenu: Menu? = null
    /**
     * Identifies the share action in onOptionsItemSelected by its itemId; clearOptionsMenu sets it
     * to null.
     */
    var shareMenuItem: MenuItem? = null
    /**
     * False after loadSubscribePage has replaced the article with the subscribe page, true while
     * the article HTML is shown.
     */
    private var articleShown = true

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootActivity.appConfiguration.updateIdfa(rootActivity)
        setHasOptionsMenu(true)
        // get the article
        articleMid = if (savedInstanceState == null) arguments?.getString("ARTICLE_MID") else savedInstanceState.getString("ARTICLE_MID")
        // A null or unknown mid finds no match and leads to the early return below.
        val articleTmp = Utils.getRealmInstance().where(KCFeedArticle::class.java).equalTo("mid", articleMid).findFirst()
        if (articleTmp == null) {
            // Posted: onCreate runs inside a fragment transaction, where a back press throws.
            Handler(Looper.getMainLooper()).post { (activity as ComponentActivity?)?.onBackPressed() }
            return
        }
        article = articleTmp!!
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        optionsMenu = menu
        // The item has an empty title, so it is told apart only by the generated itemId kept in
        // shareMenuItem.
        shareMenuItem = optionsMenu!!.add("")
        shareMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // update share icon
        context?.let {
            val shareIcon = ContextCompat.getDrawable(it, R.drawable.ic_share)
            if (mRootActivity != null) {
                // SRC_IN keeps the icon's shape but paints it in the complement of the navigation
                // tint; without a root activity the drawable keeps its own colours.
                shareIcon?.colorFilter = PorterDuffColorFilter(mRootActivity!!.appConfiguration.navigationTintColorComplement(), PorterDuff.Mode.SRC_IN)
            }
            shareMenuItem?.icon = shareIcon
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ScreenArticleFragmentBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    public override fun onDestroy() {
        // Drops the menu and share item references so the fragment does not hold them after it is
        // destroyed.
        clearOptionsMenu()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, triggerLigatus takes its delayed retry path because the WebView is no longer
        // reachable.
        binding = null
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean
        // After clearOptionsMenu, shareMenuItem is null, so an Int compared with a null itemId is
        // false and the share branch cannot match.
        if (item.itemId == shareMenuItem?.itemId) {

            result = false
            rootActivity.appConfiguration.rssShareArticle(rootActivity, article)
        } else if (item.itemId == android.R.id.home) {
            // While the subscribe page is displayed, Up goes back to the article instead of
            // leaving the screen.
            if (!articleShown) {
                articleShown = true
                // Drops the subscribe page's navigation history before the article HTML from
                // buildHtml() is loaded again.
                getBinding().screenArticleFragmentWebview.clearHistory()
                getBinding().screenArticleFragmentWebview.loadDataWithBaseURL("file:///android_asset/", buildHtml(), "text/html", "UTF-8", null)
                result = true
            } else {
                result = super.onOptionsItemSelected(item)
            }
        } else {
            result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("ARTICLE_MID", articleMid)
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        // Skips all setup when onCreate found no article and has already posted the back press.
        if (!::article.isInitialized) return
        rootActivity.title = article.feed?.title ?: "Article"

        CookieManager.getInstance().setAcceptThirdPartyCookies(getBinding().screenArticleFragmentWebview, true)

        getBinding().screenArticleFragmentWebview.webViewClient = WebClient()
        getBinding().screenArticleFragmentWebview.settings.javaScriptEnabled = true
        getBinding().screenArticleFragmentWebview.settings.defaultFontSize = 18
        getBinding().screenArticleFragmentWebview.settings.domStorageEnabled = true
        // Uses cached resources when present, even expired ones, and goes to the network only when
        // nothing is cached.
        getBinding().screenArticleFragmentWebview.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // The onclick handlers written by buildHtml call this object as app.clickSubscribe() and
        // app.clickConnection().
        getBinding().screenArticleFragmentWebview.addJavascriptInterface(JSInterface(), "app")
        getBinding().screenArticleFragmentWebview.loadDataWithBaseURL("file:///android_asset/", buildHtml(), "text/html", "UTF-8", null)
    }

    /**
     * URLs with the two prefixes below open in an external browser through ACTION_VIEW; every
     * other URL opens in WebActivity with the feed title, or Article when the article has no feed.
     */
    fun openUrl(url: String) {
        if (url.startsWith("https://paid.outbrain") || url.startsWith("http://paid.outbrain")) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            rootActivity.startActivity(browserIntent)
        } else {
            val intent = Intent(rootActivity, WebActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("TITLE", article.feed?.title ?: "Article")
            rootActivity.startActivity(intent)
        }
    }

    /**
     * Throws NullPointerException when called before onCreateView or after onDestroyView.
     */
    fun getBinding(): ScreenArticleFragmentBinding {
        return binding!!
    }

    /**
     * Concatenates the style block, head markup, header, optional image, abstract, content,
     * subscription box, user info and ligatus container into one document. Strings from
     * appConfiguration, the abstract and the content are inserted as they are; only the image URL
     * is HTML-encoded.
     */
    fun buildHtml(): String {
        val s = StringBuilder()
        s.append("<html>")
        s.append("<head>")
        s.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />")
        s.append("<style>")

        s.append(".mlcontent , .mlcontent  img div { width: 100% !important; height: auto !important; }")
        s.append("   @font-face {\n" +
                "            font-family: 'RssItalicFont';\n" +
                "            src: url('fonts/rss_italic.ttf');\n" +
                "        }")
        s.append("   @font-face {\n" +
                "            font-family: 'RssRegularFont';\n" +
                "            src: url('fonts/rss_regular.ttf');\n" +
                "        }\n")
        s.append("   @font-face {\n" +
                "            font-family: 'RssSourceFont';\n" +
                "            src: url('fonts/rss_source.ttf');\n" +
                "        }\n")
        s.append("   @font-face {\n" +
                "            font-family: 'RssBoldFont';\n" +
                "            src: url('fonts/rss_bold.ttf');\n" +
                "        }\n")
        s.append("   @font-face {\n" +
                "            font-family: 'RssTitleFont';\n" +
                "            src: url('fonts/rss_title.ttf');\n" +
                "        }\n")
        s.append("   @font-face {\n" +
                "            font-family: 'RssLightFont';\n" +
                "            src: url('fonts/rss_light.ttf');\n" +
                "        }\n")

        // The template comes after the font faces and before the image, list and paragraph rules
        // below, so those later rules win over template rules of equal specificity.
        s.append(rootActivity.appConfiguration.rssCustomStyleTemplate())

        s.append(".mlcontent img { margin-top:20px; }")
        s.append(".mlcontent li { margin-top:14px; line-height:150%; }")
        s.append(".mlcontent p { line-height:130%; }")
        s.append("</style>")

        s.append(rootActivity.appConfiguration.rssLigatusHead(rootActivity, article))

        s.append("</head>")
        s.append("<body link=\"#000000\" style=\"margin-left:10px;margin-right:10px\">")
        s.append("<div class=\"responsive\">")
        s.append(rootActivity.appConfiguration.rssHtmlHeader(rootActivity, article))
        // Image and legend are written only when rawImageUrl is set, so a legend without an image
        // is never shown; onerror hides the image if it fails to load.
        article.rawImageUrl?.let { url ->
            s.append("<img style=\"margin:0px;margin-top:14px\"" + "src=\"" + TextUtils.htmlEncode(url) + "\"" + " onerror=\"this.style.display='none'\">")
            article.rawImageLegend?.let { legend ->
                s.append("<div style=\" font-size: 70%;  \">")
                s.append(article.rawImageLegend ?: "")
                s.append("</div>")
            }
        }

        s.append("<div class=\"mlcontent\" style=\" font-family:'RssLightFont'; \">")
        s.append("<div style=\" font-size: 110%; font-family:'RssTitleFont'; \">")
        s.append("<p>")
        s.append(article.abs ?: "")
        s.append("</p>")
        s.append("</div>")
        s.append(article.content ?: "")
        s.append("</div>")

        // Login state comes from default shared preferences and counts as not logged in when the
        // key is absent.
        val isLogged = PreferenceManager.getDefaultSharedPreferences(rootActivity.applicationContext).getBoolean("RSS_IS_LOGGED", false)
        // The box is written only for non-free articles and only when RSS_IS_LOGGED is false; the
        // second operand also requires !isLogged, so it never widens the test.
        if (!article.isFree && (!isLogged || !isLogged && rootActivity.appConfiguration.rssIsUserSubscribed())) {
            s.append("<div style=\"padding: 10px ; padding-top: 20px; padding-bottom: 20px ; margin-left:10px ; margin-right:10px ; margin: auto ; max-width:500px ; margin-top:20px ; margin-bottom:20px ;height:auto ; background:#ffeb00\">")
            s.append("<div style=\"font-family:'RssBoldFont'; \"><font font-family:'RssBoldFont'; color=\"#000000\" size=\"4\">ARTICLE RÉSERVÉ AUX ABONNÉS</font></div>" + "<div style=\" margin-bottom: 5px ; font-family:'RssRegularFont';\"><font color=\"#000000\">Pour lire la totalité de cet article, abonnez-vous à Exemple Hebdo.</font></div>")
            // Both buttons call the JSInterface methods registered as app in onViewCreated.
            s.append("<div onclick=\"app.clickSubscribe()\"  style=\" font-family:'RssBoldFont'; font-size: 90%; display: inline-block ; padding: 8px ; padding-top: 12px ; margin-right: 10px ; margin-top:10px;background:#000000\">")
            s.append("<font color=\"#FFFFFF\">ABONNEZ-VOUS</font>")
            s.append("</div>")
            s.append("<div onclick=\"app.clickConnection()\"  style=\" font-family:'RssRegularFont'; font-size: 90%; display: inline-block ; padding: 8px ; padding-top: 12px ;margin-top:10px; background:#000000\">")
            s.append("<font  color=\"#FFFFFF\">CONNECTEZ-VOUS</font>")
            s.append("</div>")
            s.append("</div>")

        }

        s.append(rootActivity.appConfiguration.rssRawUserInfoTemplate(article.rawUserInfo))
        s.append("<div style=\"height:30px ;\"></div>")
        // all: inherit resets the wrapper's own styling to what it inherits from its parent, so
        // the ligatus body markup is laid out inside it unchanged.
        s.append("<div id=\"ligatus\" style=\"all: inherit;\">")

        s.append(rootActivity.appConfiguration.rssLigatusBody(rootActivity, article))

        s.append("</div>")

        s.append("</div>")
        s.append("</body>")
        s.append("</html>")

        return s.toString()
    }

    /**
     * With a live view the script runs at once; otherwise one retry is posted for 1000 ms later
     * through activateLigatus, which does nothing if the view is still missing then.
     */
    fun triggerLigatus() {
        if (this.binding?.screenArticleFragmentWebview != null) {
            binding?.screenArticleFragmentWebview?.loadUrl("javascript:activateLigatus()")
        } else {
            val fragment = this
            Handler(Looper.getMainLooper()).postDelayed({ activateLigatus(fragment) }, 1000)
        }
    }

    /**
     * Both overrides return true, so link navigations never load inside this WebView and are
     * handed to openUrl instead.
     */
    inner class WebClient : WebViewClient() {

        private fun cleanUrl(url: String): String {
            return url.replace("about:/", "").replace("%22", "")
        }

        /**
         * The String-based callback opens every URL, without the player filter applied in the
         * request-based variant below.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            openUrl(cleanUrl(url))
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val reworked = cleanUrl(request.url.toString())
            // URLs containing this substring are dropped: returning true cancels the load and
            // nothing is opened.
            if (reworked.contains("player.vimeo")) {
                return true
            }
            openUrl(reworked)
            return true
        }
    }


    inner class JSInterface {

        @JavascriptInterface
        fun clickConnection() {

            rootActivity.runOnUiThread { showAccountModule(this@ArticleFragment) }
        }

        fun showAccountModule(fragment: ArticleFragment) {
            com.evdarix.mlks.utils.Utils.displayAccountModule(fragment.rootActivity, false)
        }

        @JavascriptInterface
        fun clickSubscribe() {
            rootActivity.runOnUiThread { loadSubscribePage(this@ArticleFragment) }
        }

        fun loadSubscribePage(fragment: ArticleFragment) {
            // With the flag cleared, the next home press reloads the article instead of leaving
            // the screen.
            fragment.articleShown = false
            fragment.getBinding().screenArticleFragmentWebview.loadUrl(fragment.rootActivity.appConfiguration.rssGetSubscribeUrl())
            // Removes the share action while the subscribe page is shown.
            fragment.clearOptionsMenu()
        }
    }

    /**
     * Every step tolerates null, so calling it again only reassigns null.
     */
    private fun clearOptionsMenu() {
        shareMenuItem = null
        optionsMenu?.clear()
        optionsMenu = null
    }

}
