package com.evdarix.mlks.core.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Represents an event which may be produced by the application and signals something specific the
 * framework or the application was responsible of, eg. the user previously displayed a specific screen.
 */
public class KSEvent {
  /**
   * Lists all the kind of event an application can produce.
   */
  public enum Event {
    /**
     * The application is being opened for the first time.
     */
    APP_FIRST_START,

    /**
     * The application is being opened without being set to background already.
     */
    APP_CREATE,

    /**
     * Nth application launch
     */
    APP_N_LAUNCH,

    /**
     * The application is being opened coming from background.
     */
    APP_START,

    /**
     * Tells the app is currently started and just got focus
     */
    APP_RESUME,

    /**
     * Tells the app got put in background and lost focus
     */
    APP_PAUSE,

    /**
     * Tells the app just stopped
     */
    APP_STOP,

    /**
     * Tells the user just pressed the backward button
     */
    APP_ON_BACK_PRESSED,

    /**
     * Happens each time the app displays the kiosk catalog
     */
    KIOSK_PRESENT_CATALOG,

    /**
     * Happens when the kiosk presents a category
     */
    KIOSK_PRESENT_CATEGORY,

    /**
     * Happens when the kiosk presents a title
     */
    KIOSK_PRESENT_TITLE,

    /**
     * Happens when the kiosk presents an issue
     */
    KIOSK_PRESENT_ISSUE,

    /**
     * Happens when the kiosk presents an issue version
     */
    KIOSK_PRESENT_VERSION,

    /**
     * Happens when kiosk drawer opens
     */
    KIOSK_OPEN_DRAWER,

    /**
     * Happens when login screen is presented
     */
    CORE_PRESENT_LOGIN,

    /**
     * Happens each time an account screen is presented
     */
    CORE_PRESENT_ACCOUNT,

    /**
     * Happens when the mlks core presents settings
     */
    CORE_PRESENT_SETTINGS,

    /**
     * Happens when the mlks core presents about screens
     */
    CORE_PRESENT_ABOUT,

    /**
     * Happens when a reader is presented
     */
    CORE_PRESENT_READER,

    /**
     * Happens when a download is started
     */
    CORE_START_DOWNLOAD,

    /**
     * Happens when a download failed
     */
    CORE_FAIL_DOWNLOAD,

    /**
     * Happens each time a current download is paused
     */
    CORE_PAUSE_DOWNLOAD,

    /**
     * Tells the user finished to download a specific issue
     */
    CORE_FINISH_DOWNLOAD,

    /**
     * Tells a purchase operation for a specific issue has begun
     */
    CORE_START_PURCHASE_ISSUE,

    /**
     * Tells a purchase operation for a specific issue was cancelled
     */
    CORE_CANCEL_PURCHASE_ISSUE,

    /**
     * Tells a purchase operation for a specific issue failed
     */
    CORE_FAIL_PURCHASE_ISSUE,

    /**
     * Tells a purchase operation for a specific issue has finished
     */
    CORE_FINISH_PURCHASE_ISSUE,

    /**
     * Tells a subscription purchase operation has begun
     */
    CORE_START_PURCHASE_TERM,

    /**
     * Tells a subscription purchase operation was cancelled
     */
    CORE_CANCEL_PURCHASE_TERM,

    /**
     * Tells a subscription purchase operation has failed
     */
    CORE_FAIL_PURCHASE_TERM,

    /**
     * Tells a subscription purchase operation has finished
     */
    CORE_FINISH_PURCHASE_TERM,

    /**
     * Happens after the user just logged in with a specific account
     */
    CORE_FINISH_LOGIN,

    /**
     * Happens when a login operation failed
     */
    CORE_FAIL_LOGIN,

    /**
     * Tells the user just logged out of his account
     */
    CORE_FINISH_LOGOUT,

    /**
     * Happens each time the app displays local library
     */
    LIBRARY_PRESENT_LOCAL,

    /**
     * Happens each time the app displays remote library
     */
    LIBRARY_PRESENT_REMOTE,

    /**
     * Tells the user deleted download for a specific issue
     */
    LIBRARY_DELETE_ISSUE,

    /**
     * Tells the user just added a specific title to the ones which are subject to auto download
     */
    SETTINGS_ADD_AUTODOWNLOAD_TITLE,

    /**
     * Tells the user just removed a specific title from the ones which are subject to auto download
     */
    SETTINGS_REMOVE_AUTODOWNLOAD_TITLE,

    /**
     * Happens when reader opens
     */
    READER_OPEN,

    /**
     * Happens when one moves to a different issue page in reader
     */
    READER_MOVE_TO_PAGE,

    /**
     * Signals the user open a specific article in reader screen
     */
    READER_OPEN_ARTICLE,

    /**
     * Signals the user open a specific article in reader screen and performed a swipe
     */
    READER_SWIPE_ARTICLE,

    /**
     * Signals the user just opened a slideshow
     */
    READER_OPEN_SLIDESHOW,

    /**
     * Signals the user just opened a video
     */
    READER_OPEN_VIDEO,

    /**
     * Signals the user just opened a hypertext link
     */
    READER_OPEN_LINK,

    /**
     * Signals the user just opened an html5 interactive app
     */
    READER_OPEN_HTML5,

    /**
     * Happens when a title overview is opened from a catalog
     */
    CATALOG_ON_CLICK_TITLE,

    /**
     * Happens when a category overview is opened from a catalog
     */
    CATALOG_ON_CLICK_CATEGORY_DETAIL,

    /**
     * Happens when a title overview is opened from a category
     */
    CATEGORY_DETAIL_ON_CLICK_TITLE,

    /**
     * Happens when the favorite button of a catalog is tapped
     */
    CATALOG_ON_CLICK_FAVORITE,

    /**
     * Happens when front view button is tapped
     */
    TITLE_ON_CLICK_FRONT_ISSUE_VIEW,

    /**
     * Happens when other issues button is tapped
     */
    TITLE_ON_CLICK_OTHER_ISSUE,

    /**
     * Happens when the preview button of a title is tapped
     */
    TITLE_ON_CLICK_PREVIEW,

    /**
     * Happens when the summary button of a title is tapped
     */
    TITLE_ON_CLICK_SUMMARY,

    /**
     * Happens when the favorite button of a title is tapped
     */
    TITLE_V2_ON_CLICK_FAVORITE,

    /**
     * Happens when a title gets zoomed
     */
    TITLE_V2_ON_CLICK_ZOOM,

    /**
     * Happens when a title presents other issues
     */
    TITLE_V2_OTHER_ISSUE,

    /**
     * Tells a user picked a specific title from a search
     */
    SEARCH_TITLE_ON_CLICK_TITLE,

    /**
     * Happens when a title is browsed from a deep link
     */
    DEEPLINK_TITLE,

    /**
     * Signals the rss feeds screen was presented
     */
    RSS_FEED,

    /**
     * Signals an rss feed article was presented
     */
    RSS_FEED_ARTICLE,

    /**
     * Signals the app tutorial was displayed
     */
    TUTO_OPEN
  }

  /**
   * Every observer switches on this value, so renaming or removing a constant breaks those switch
   * cases at compile time, while adding one only falls into their default branches.
   */
  public final Event event;
  /**
   * May be null, since the constructor accepts null. Observers that read keys such as "release",
   * "page", "article", "link", "slideshow" or "video" call get() on it directly, so the producer
   * of those events must supply a non-null map with those keys.
   */
  public final Map<String, Object> infos;

  /**
   * Constructor
   * @param event Which kind of event the object represents
   * @param infos Optional infos attached to the event
   */
  public KSEvent(@NonNull Event event, @Nullable Map<String, Object> infos) {
    // The NonNull annotation is only a lint hint and nothing here checks it, so a null event would
    // make observer switches throw a NullPointerException when they unbox it.
    this.event = event;
    // The map is stored as given, so later changes made by the caller show through to observers
    // reading it.
    this.infos = infos;
  }

  /**
   * Return the type of event the object represents
   * @return One of Event
   */
  public Event getEvent() {
    return this.event;
  }

  /**
   * Returns the map passed to the constructor, which may be null.
   */
  public Map<String, Object> getInfos() {
    return this.infos;
  }
}
