/*
 * Mirrors the backend category tree into the local Realm store. execute posts a will-start
 * callback to ContextListener instances on the main handler. It then builds a
 * "category"/"retrieve" request on the background handler, asking for titles to the configured
 * nested depth, and enqueues it on the context. On success the "value" list is applied in one
 * Realm transaction: upsertCategory walks each category and its "categories" children depth-first,
 * rewriting positions, names, parent links and the two-way category-title links while collecting
 * every accepted mid, and stored categories whose mid was not collected are deleted. finish
 * reports failure or completion to the same listeners, chosen by getResultError().
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KCFetchRemoteCategoriesOperation extends KCBaseOperation<KCFetchRemoteCategoriesOperation, KCFetchRemoteCategoriesOperation.Response> {
    /*
        The log Tag
     */
    @NonNull private static final String TAG = KCFetchRemoteCategoriesOperation.class.getSimpleName();

    /*
        Contains the position of the current category in the list.
     */
    private int categoryPosition;

    public KCFetchRemoteCategoriesOperation(@NonNull final KCContext context) {
        // Worker.BACKGROUND goes to the base class, and execute also posts its request setup and
        // its Realm write to the context's background handler.
        super(context, Worker.BACKGROUND);
    }

    @Override public void execute() {
        // Only listeners that implement the nested ContextListener are called and the rest are
        // skipped; the callbacks go through the main handler, so nothing orders them against the
        // background work posted next.
        final List<KCContextListener> listeners = mKCCtx.getListeners();

        if (listeners.size() > 0) {
            mKCCtx.getMainHandler().post(new Runnable() {
                @Override public void run() {
                    for (KCContextListener l : listeners) {
                        if (!(l instanceof ContextListener)) {
                            continue;
                        }

                        ((ContextListener)l).contextWillStartFetchingRemoteCategories(KCFetchRemoteCategoriesOperation.this);
                    }
                }
            });
        }

        mKCCtx.getBackgroundHandler().post(new Runnable() {
            @Override public void run() {
                // The request is built and enqueued from the background handler, and its listener
                // below is the only path by which this operation continues.
                KCAPIRequestOperation apiRequestOp = new KCAPIRequestOperation(mKCCtx, "category", "retrieve");
                apiRequestOp.addParam("with_titles", true);
                // The depth is read from the settings on each execution, so a changed setting
                // applies from the next fetch.
                apiRequestOp.addParam("depth", mKCCtx.getSettings().getNestedCategoriesDepth());

                apiRequestOp.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
                    @Override public void onSuccess(KCAPIRequestOperation sender, @NonNull KCAPIRequestOperation.Response response) {
                        // When getMapList yields null, the operation fails with the raw "value" in
                        // the message, and the Realm is never opened or changed.
                        final List<Map<String, Object>> mapList = KCKeyPath.getMapList(response.result,"value");
                        if (mapList == null) {
                            String errorMessage = "Expecting an array of categories, instead of: " + KCKeyPath.get(response.result, "value");
                            triggerFailure(errorMessage);
                            return;
                        }

                        // The write is posted back to the background handler instead of running
                        // inside this callback, so it executes on that handler's thread, where the
                        // Realm instance is obtained.
                        mKCCtx.getBackgroundHandler().post(new Runnable() {
                            @Override public void run() {
                                // once we have category response we open a transaction so the Realm is always
                                // up-to-date with backend response. All modifications will be atomic when committing
                                // the transaction
                                Realm r = Utils.getRealmInstance();
                                // Every upsert, unlink and deletion up to commitTransaction lands
                                // as one commit, so readers never see a half-applied tree.
                                r.beginTransaction();

                                // Gathers the mid of every category accepted anywhere in the tree,
                                // nested ones included; the delete pass below treats this list as
                                // the set to keep.
                                final List<String> categoryIds = new ArrayList<>();

                                // apply response to Realm model
                                categoryPosition = 0;
                                // Entries are visited in response order, and since
                                // categoryPosition is shared and only reset above, numbering runs
                                // on through nested children. Example: [A with children [B, C], D]
                                // gives A 0, B 1, C 2, D 3.
                                for (Map<String, Object> m : mapList) {
                                    if (m == null) {
                                        Log.e(TAG, "Error: category data is not a dictionary");
                                        continue;
                                    }

                                    // Top-level categories get a null parent, which also clears
                                    // any parent an existing record had.
                                    upsertCategory(r, m, null, categoryIds);
                                }

                                // remove all categories that are not part of response
                                for (KCCategory c : r.where(KCCategory.class).findAll()) {
                                    // A stored category is deleted when its mid was not collected,
                                    // either because the response no longer lists it or because it
                                    // sat under an entry that was skipped.
                                    if (!categoryIds.contains(c.getMid())) {
                                        KCRealm.deleteObject(r, c);
                                    }
                                }

                                // commit modifications on Realm
                                r.commitTransaction();

                                // trigger success
                                triggerSuccess(new Response());
                                Log.i(TAG, "Finished updating model from categories.");
                            }
                        });
                    }
                    // Request errors pass the Error straight to triggerFailure without opening a
                    // transaction.
                    @Override public void onFailure(KCAPIRequestOperation sender, @NonNull Error error) {
                        triggerFailure(error);
                    }
                });
                mKCCtx.enqueueOperation(apiRequestOp);
            }
        });
    }

    /**
     * getResultError() picks the callback: non-null sends the fail callback and returns, null
     * sends the finish callback, and both are posted to the main handler.
     */
    @Override public void finish() {
        if (getResultError() != null) {
            final List<KCContextListener> listeners = mKCCtx.getListeners();

            if (listeners.size() > 0) {
                mKCCtx.getMainHandler().post(new Runnable() {
                    @Override public void run() {
                        for (KCContextListener l : listeners) {
                            if (!(l instanceof ContextListener)) {
                                continue;
                            }

                            ((ContextListener)l).contextDidFailToFetchRemoteCategories(KCFetchRemoteCategoriesOperation.this);
                        }
                    }
                });
            }
            return;
        }

        final List<KCContextListener> listeners = mKCCtx.getListeners();

        if (listeners.size() > 0) {
            mKCCtx.getMainHandler().post(new Runnable() {
                @Override public void run() {
                    for (KCContextListener l : listeners) {
                        if (!(l instanceof ContextListener)) {
                            continue;
                        }

                        ((ContextListener)l).contextDidFinishFetchingRemoteCategories(KCFetchRemoteCategoriesOperation.this);
                    }
                }
            });
        }
    }

    /**
     * Upserts one category map and then, recursively, its children. It returns the stored
     * category, or null when the map has no non-empty "mid". It writes to the open transaction,
     * advances categoryPosition and appends to categoryIds, so it must run between
     * beginTransaction and commitTransaction, with the counter reset first.
     */
    private KCCategory upsertCategory(@NonNull final Realm r,
                                      final Map<String, Object> m,
                                      final KCCategory parent,
                                      @NonNull final List<String> categoryIds) {

        String mid = KCKeyPath.getNonEmptyString(m,"mid");
        if (mid == null) {
            // not a valid category
            Log.e(TAG, KCKeyPath.get(m, "mid") + " is not a valid mid");
            // Returning before any write means this entry's children are never visited, so their
            // mids are not collected and the delete pass removes them.
            return null;
        }

        // find or create category (upsert)
        KCCategory category = r.where(KCCategory.class).equalTo("mid", mid).findFirst();
        // Lookup by mid keeps one record per backend id; a mid repeated in the response updates
        // the same record, takes the later position and is added to categoryIds twice.
        if (category == null) {
            category = KCRealm.createWithObjectId(r, KCCategory.class);
            category.setMid(mid);
        }

        // populate data
        category.setPosition(categoryPosition++);
        category.setName(KCKeyPath.getNonEmptyString(m,"name"));
        // The parent is overwritten every time, so a category that moved to another branch is
        // relinked to its new parent.
        category.setParentCategory(parent);

        // keep a reference of categories in data base
        categoryIds.add(category.getMid());

        // setting up titles
        RealmList<KCTitle> categoryTitles = new RealmList<>();
        List<String> titleIds = KCKeyPath.getNonEmptyList(m, "titles", String.class);      // should we also allow non-string values ?

        // With a titles list, the new title set is built first and then compared with the old one;
        // without it, every old title is unlinked and the category ends with an empty title list.
        if (titleIds != null) {
            Set<String> titleIdsSet = new HashSet<>();

            // for each title mid create or update category
            for (String titleMid : titleIds) {
                if (titleMid == null || titleMid.isEmpty()) {
                    // invalid title
                    continue;
                }

                // Titles are upserted by mid like categories, and a title first seen here is
                // created with only its mid set.
                KCTitle title = r.where(KCTitle.class).equalTo("mid", titleMid).findFirst();
                if (title == null) {
                    title = KCRealm.createWithObjectId(r, KCTitle.class);
                    title.setMid(titleMid);
                }

                // The contains check keeps the back-reference unique when a title mid appears
                // twice or the link already exists.
                if (title.getCategories() != null && !title.getCategories().contains(category)) { // when syncing a KCTitle with no category the getCategories() is null
                    // add category reference to title
                    title.getCategories().add(category);
                }

                // update category list with the current title
                categoryTitles.add(title);
                // A repeated title mid is still added to categoryTitles each time; the set only
                // drives the unlink step below.
                titleIdsSet.add(title.getMid());
            }

            // once done applying new titles, we need to remove the category reference from the disappearing ones
            for (KCTitle t : category.getTitles()) {
                // category.getTitles() still returns the old list here because setTitles runs only
                // after both branches; calling setTitles earlier would make this loop see the new
                // list and unlink nothing.
                if (!titleIdsSet.contains(t.getMid()) && t.getCategories() != null) {
                    // remove category from this title
                    t.getCategories().remove(category);
                }
            }
        }
        else {
            // cleanup all category references since none are defined
            for (KCTitle t : category.getTitles()) {
                if (t.getCategories() != null) {
                    t.getCategories().remove(category);
                }
            }
        }

        // update title list
        category.setTitles(categoryTitles);

        // setting sub categories
        List<Map<String, Object>> subCategories = KCKeyPath.getMapList(m, "categories");
        // Children are handled after this category is written, so each recursive call gets a
        // parent record that already exists in the transaction.
        if (subCategories != null) {
            Set<String> subCategoriesIdsSet = new HashSet<>();

            // for each sub category update or insert it
            for (Map<String, Object> subCategoryMap : subCategories) {
                // The recursion shares categoryIds and categoryPosition with its caller, which is
                // what gives the depth-first numbering.
                KCCategory subCategory = upsertCategory(r, subCategoryMap, category, categoryIds);
                if (subCategory != null) {
                    subCategoriesIdsSet.add(subCategory.getMid());
                }
            }

            // remove all category references from sub categories that are not listed anymore
            if (category.getSubCategories() != null) {
                // Children no longer listed are detached by clearing their parent, not deleted
                // here; the delete pass in execute decides whether they survive.
                for (KCCategory subCategory : category.getSubCategories()) {
                    if (!subCategoriesIdsSet.contains(subCategory.getMid())) {
                        // remove category reference
                        subCategory.setParentCategory(null);
                    }
                }
            }
        }
        else {
            // remove all sub category relations
            if (category.getSubCategories() != null) {
                // With no "categories" list, every existing child is detached.
                for (KCCategory subCategory : category.getSubCategories()) {
                    subCategory.setParentCategory(null);
                }
            }
        }

        return category;
    }

    // nested operations & models
    // ------------------------------------------------------------------------------------------------------

    public static class Response {
        // nothing here
    }

    // listeners
    // ------------------------------------------------------------------------------------------------------

    public interface ContextListener extends KCContextListener {
        /**
         * Posted on the main handler before the request is enqueued.
         */
        void contextWillStartFetchingRemoteCategories(@NonNull final KCFetchRemoteCategoriesOperation operation);
        /**
         * Posted from finish when getResultError() is non-null.
         */
        void contextDidFailToFetchRemoteCategories(@NonNull final KCFetchRemoteCategoriesOperation operation);
        /**
         * Posted from finish when getResultError() is null.
         */
        void contextDidFinishFetchingRemoteCategories(@NonNull final KCFetchRemoteCategoriesOperation operation);
    }
}
