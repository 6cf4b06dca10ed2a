/*
 * Synchronizes the local Realm catalog (Titles, Versions, Issues, previews, add-ins and Releases)
 * with the server's catalog, as a background operation. execute tells listeners that a fetch is
 * starting and enqueues a "catalog"/"retrieve" API request. On success, one Realm transaction on
 * the background handler walks the returned Title list, reusing objects from the prefetched maps,
 * then Realm queries, then creating new ones, and marks objects absent from the response as out of
 * catalog. Non-free product ids are gathered for a product retrieval, rights may then be compiled,
 * and finish reports failure or completion to ContextListener instances on the main handler.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCDate;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCPrefetchUtils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds per-run state in public fields: position counters, prefetched lookup maps and collected
 * product ids, all written while the sync transaction is open.
 */
public class KCFetchRemoteCatalogOperation extends KCBaseOperation<KCFetchRemoteCatalogOperation, KCFetchRemoteCatalogOperation.Response>
{

	// region Constants

	@NonNull
	public static final String TAG = "KCFetchRemoteCatalogOperation";

	// endregion



	// region Attributes

	public int titlePosition;
	/**
	 * These counters and titlePosition are reset to zero at the start of each sync and are never
	 * reset per parent, so positions run across the whole catalog: with two Versions under the
	 * first Title at 0 and 1, the next Title's first Version gets 2. issuePosition is shared by
	 * main Issues, previews and add-ins.
	 */
	public int versionPosition;
	public int issuePosition;
	public int releasePosition;

	/**
	 * These maps stay null until prefetchCatalogData fills them inside the sync transaction. Each
	 * null check below falls back to a Realm query or skips deactivation.
	 */
	@Nullable
	public Map<String, KCTitle> titlesByMid;
	/**
	 * Looked up with the dotted key "versionMid.titleObjectId", matching its two levels: Version
	 * MID, then parent Title object id.
	 */
	@Nullable
	public Map<String, Map<String, KCVersion>> versionsByMidAndTitle;
	@Nullable
	public Map<String, List<KCVersion>> versionsInCatalogByTitle;
	/**
	 * Main Issues per Version object id. Those whose MID is missing from the server list for that
	 * Version are marked out of catalog.
	 */
	@Nullable
	public Map<String, List<KCIssue>> mainIssuesByVersion;
	/**
	 * Looked up first with "versionObjectId.issueMid". The unfiltered issuesByVersionAndIssueMid
	 * below is the second choice.
	 */
	@Nullable
	public Map<String, Map<String, KCIssue>> issuesInCatalogByVersionAndIssueMid;
	@Nullable
	public Map<String, Map<String, KCIssue>> issuesByVersionAndIssueMid;
	/**
	 * Releases per Issue object id, then per format string. The key "issueObjectId.format" is used
	 * both to reuse a Release and to find stale ones.
	 */
	@Nullable
	public Map<String, Map<String, KCIssueRelease>> releasesByIssueAndFormat;
	/**
	 * Previews keyed "previewMid.parentIssueObjectId". The in-catalog list below drives their
	 * deactivation.
	 */
	@Nullable
	public Map<String, Map<String, KCIssue>> previewsByMidAndParentIssue;
	@Nullable
	public Map<String, List<KCIssue>> previewsInCatalogByIssue;
	/**
	 * Add-ins keyed "addInMid.parentIssueObjectId", with the same reuse and deactivation scheme as
	 * previews.
	 */
	@Nullable
	public Map<String, Map<String, KCIssue>> addInsByMidAndParentIssue;
	@Nullable
	public Map<String, List<KCIssue>> addInsInCatalogByIssue;

	/**
	 * Stays null unless at least one paid product id was collected. It is passed to
	 * contextDidFinishFetchingRemoteCatalog so listeners can follow the product retrieval.
	 */
	@Nullable
	public KCRetrieveProductsOperation retrieveProductsOperation;
	/**
	 * Gathers the first product id of every synced main Issue that is not free. A non-empty set
	 * triggers retrieveProducts before the transaction commits.
	 */
	@NonNull
	public Set<String> productIdentifiers = new HashSet<>();

	// endregion



	// region Object lifecycle

	public KCFetchRemoteCatalogOperation(@NonNull KCContext kcContext)
	{
		// Runs on the background worker, and the Realm work is then posted again to the background
		// handler.
		super(kcContext, Worker.BACKGROUND);
	}

	// endregion



	// region KCBaseOperation override

	@Override
	public void execute()
	{

		// The listener list is read once here and handed to the main-thread runnable, which calls
		// only instances of this class's ContextListener.
		final List<? extends KCContextListener> listeners = mKCCtx.getListeners();

		if (listeners.size() > 0)
		{

			mKCCtx.getMainHandler().post(new Runnable()
			{

				@Override
				public void run()
				{
					for (KCContextListener listener : listeners)
					{
						if (listener instanceof ContextListener)
						{
							final ContextListener l = (ContextListener) listener;
							l.contextWillStartFetchingRemoteCatalog(KCFetchRemoteCatalogOperation.this);
						}
					}
				}

			});

		}

		// With lazy loading the server is asked only down to Version depth, so the Issue branch
		// further down is skipped. Otherwise Issues are requested, limited by the configured
		// per-Version count.
		final KCAPIRequestOperation apiRequestOperation = new KCAPIRequestOperation(mKCCtx, "catalog", "retrieve");
		apiRequestOperation.addParam("accept_formats", Collections.singleton("x-ml-pdf"));

		if (mKCCtx.getSettings().isLazyLoading())
		{
			apiRequestOperation.addParam("depth", "version");
		}
		else
		{
			apiRequestOperation.addParam("depth", "issue");
			apiRequestOperation.addParam("issues_by_version", mKCCtx.getSettings().getIssuesByVersionFromRemoteCatalog());
		}

		apiRequestOperation.addParam("with_previews", true);
		apiRequestOperation.addParam("with_size", true);
		apiRequestOperation.addParam("with_description", Collections.singletonList("title"));
		apiRequestOperation.addParam("with_add_ins", true);
		// Product ids are requested only for the configured payment service provider. The Issue
		// loop reads the first entry as "product_ids.0".
		apiRequestOperation.addParam("with_product_ids", Collections.singletonList(mKCCtx.getSettings().getPaymentServiceProvider()));
		apiRequestOperation.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>()
		{

			@Override
			public void onSuccess(KCAPIRequestOperation operation, @NonNull final KCAPIRequestOperation.Response response)
			{

				// The payload must have a list of Title maps under "value". Anything else fails
				// the operation before any Realm work starts.
				final List<Map<String, Object>> mapList = KCKeyPath.getMapList(response.result, "value");

				if (mapList == null)
				{
					triggerFailure("Expecting an array of titles, instead of: " + KCKeyPath.get(response.result, "value"));
					return;
				}

				// The clock starts after the response arrives, so the logged duration covers only
				// the local synchronization.
				final long startTime = new Date().getTime();

				mKCCtx.getBackgroundHandler().post(new Runnable()
				{

					@Override
					public void run()
					{

						// All reads and writes of the sync share this one transaction, committed
						// near the end. The prefetched objects and the deactivation passes depend
						// on staying inside it.
						final Realm realm = Utils.getRealmInstance();
						realm.beginTransaction();

						// Analyse all Titles present in the Catalog before synchronization
						final RealmResults<KCTitle> titlesToDeactivate = (RealmResults<KCTitle>) realm.where(KCTitle.class)
							.equalTo("inCatalog", Boolean.TRUE)
							.findAll();

						// Prefetch runs after the in-catalog Titles query and inside the
						// transaction, so the cached objects can be modified directly.
						prefetchCatalogData(realm);

						// To store all Title MIDs found on server
						final Set<String> serverTitleMids = new HashSet<>();

						// Counters restart so that positions follow the server's order of this
						// response only.
						titlePosition = 0;
						versionPosition = 0;
						issuePosition = 0;
						releasePosition = 0;

						// Synchronize each Title
						for (Map<String, Object> mapTtl : mapList)
						{

							// Get server Title MID
							final String serverTitleMid = KCKeyPath.getNonEmptyString(mapTtl, "mid");

							// A Title without a non-empty MID is logged and skipped, so it never
							// joins serverTitleMids. An existing Title with that MID is therefore
							// deactivated below.
							if (serverTitleMid == null)
							{
								Log.e(TAG, KCKeyPath.get(mapTtl, "mid") + " is not a valid mid");
								continue;
							}

							KCTitle title = null;

							// Retrieve Title from cached Titles by MID
							if (titlesByMid != null)
							{
								title = titlesByMid.get(serverTitleMid);
							}

							// If no Title was cached, look it up by MID
							if (title == null)
							{
								// Fallback query when the prefetched map misses the MID or was not
								// built.
								title = realm.where(KCTitle.class).equalTo("mid", serverTitleMid).findFirst();
							}

							// If still no Title
							if (title == null)
							{
								// Create Title for synchronization
								title = KCRealm.createWithObjectId(realm, KCTitle.class);
								// New Titles get an object id from KCRealm and only the MID here.
								// Every other property comes from the payload below.
								title.setMid(serverTitleMid);
							}

							// Synchronize Title properties
							title.setPosition(titlePosition++);
							// Titles in the response get positions 0, 1, 2 and so on, in list
							// order. Skipped entries do not use up a position.
							title.setInCatalog(Boolean.TRUE);

							// Only keys present in the payload overwrite Title properties. An
							// absent key keeps the stored value.
							if (mapTtl.containsKey("title"))
							{
								title.setName(KCKeyPath.getString(mapTtl, "title"));
							}

							if (mapTtl.containsKey("periodicity"))
							{
								title.setPeriodicity(KCKeyPath.getNonEmptyString(mapTtl, "periodicity"));
							}

							if (mapTtl.containsKey("description"))
							{
								title.setInfo(KCKeyPath.getNonEmptyString(mapTtl, "description"));
							}

							// Versions of this Title sent by the server
							final List<Map<String, Object>> mapVerList = KCKeyPath.getMapList(mapTtl, "versions");

							// When the Title has no "versions" list, the else branch marks every
							// Version under this Title as out of catalog.
							if (mapVerList != null)
							{

								final Set<String> serverVersionMids = new HashSet<>();

								// Synchronize each Version
								for (Map<String, Object> mapVer : mapVerList)
								{

									final String serverVersionMid = KCKeyPath.getNonEmptyString(mapVer, "mid");

									if (serverVersionMid == null)
									{
										Log.e(TAG, KCKeyPath.get(mapVer, "mid") + " is not a valid mid");
										continue;
									}

									// Retrieve cached Version by MID before creating it
									KCVersion version = KCKeyPath.get(versionsByMidAndTitle, serverVersionMid + "." + title.getObjectId(), KCVersion.class);

									// If no Version was cached, look it up by MID
									if (version == null)
									{
										// This query matches on MID alone, whatever the Title, so
										// a Version found here is moved under the current Title by
										// setParentTitle below.
										version = realm.where(KCVersion.class).equalTo("mid", serverVersionMid).findFirst();
									}

									// If still no Version
									if (version == null)
									{
										// Create Version for synchronization
										version = KCRealm.createWithObjectId(realm, KCVersion.class);
										version.setMid(serverVersionMid);
									}

									// Synchronize Version properties
									version.setInCatalog(Boolean.TRUE);
									version.setPosition(versionPosition++);

									if (mapVer.containsKey("name"))
									{
										version.setName(KCKeyPath.getNonEmptyString(mapVer, "name"));
									}

									// Assigned on every pass, so a reused Version always ends up
									// under the Title that listed it.
									version.setParentTitle(title);

									// Reset on every sync, because is_main is read whether or not
									// the key is present.
									version.setIsMainVersion(KCKeyPath.getBoolean(mapVer, "is_main"));

									// Issues are only synchronized here when lazy loading is off
									if (!mKCCtx.getSettings().isLazyLoading())
									{

										final List<Map<String, Object>> mapIssList = KCKeyPath.getMapList(mapVer, "issues");

										if (mapIssList != null)
										{
											// Collects the MIDs the server sent for this Version.
											// After the loop, main Issues of the Version that are
											// not in it are marked out of catalog.
											final Set<String> serverIssueMids = new HashSet<>();

											// Synchronize each Issue
											for (Map<String, Object> mapIss : mapIssList)
											{

												final String serverIssueMid = KCKeyPath.getNonEmptyString(mapIss, "mid");

												if (serverIssueMid == null)
												{
													Log.e(TAG, KCKeyPath.get(mapIss, "mid") + " is not a valid mid");
													continue;
												}

												// Retrieve cached Issue by MID before creating it
												KCIssue issue = KCKeyPath.get(issuesInCatalogByVersionAndIssueMid, version.getObjectId() + "." + serverIssueMid, KCIssue.class);

												if (issue == null)
												{
													// Second lookup in the unfiltered map, which also
													// holds Issues currently out of catalog, so they are
													// reused and re-activated rather than duplicated.
													issue = KCKeyPath.get(issuesByVersionAndIssueMid, version.getObjectId() + "." + serverIssueMid, KCIssue.class);

													// If no Issue was cached, look up a main Issue by MID
													if (issue == null)
													{
														// The query keeps only main Issues: it requires a
														// parent Version and excludes previews and add-ins
														// that may share the MID.
														issue = realm.where(KCIssue.class)
															.equalTo("mid", serverIssueMid)
															.isNotNull("parentVersion")
															.equalTo("isPreview", Boolean.FALSE)
															.equalTo("isAddIn", Boolean.FALSE)
															.findFirst();

														// If still no Issue
														if (issue == null)
														{
															// Create Issue for synchronization
															issue = KCRealm.createWithObjectId(realm, KCIssue.class);
															issue.setMid(serverIssueMid);
														}
													}
												}

												// Synchronize Issue properties
												issue.setParentVersion(version);
												// Unlike Title properties, the name, date and number
												// below are overwritten even when the server leaves
												// them out.
												issue.setPosition(issuePosition++);
												issue.setInCatalog(Boolean.TRUE);
												issue.setName(KCKeyPath.getNonEmptyString(mapIss, "name"));

												// Handle date
												final Date date = KCDate.asDate(KCKeyPath.getNonEmptyString(mapIss, "date"));

												issue.setDate(date);

												// Day fields come from explicit year, month and day
												// only when all three are present. For example, year
												// 2020 and month 5 with no day but a date string
												// fall back to fields derived from the date. With
												// none of them, all three are cleared.
												final Number yearNum = KCKeyPath.getNumber(mapIss, "year");
												final Number monthNum = KCKeyPath.getNumber(mapIss, "month");
												final Number dayNum = KCKeyPath.getNumber(mapIss, "day");

												// If year, month and day are set
												if ((yearNum != null) && (monthNum != null) && (dayNum != null))
												{
													// Synchronize date properties using server values
													issue.setYear(yearNum.intValue());
													issue.setMonth(monthNum.intValue());
													issue.setDay(dayNum.intValue());
												}
												// If date
												else if (date != null)
												{

													// Synchronize date properties using local date
													final int[] yearMonthDay = KCDate.getYearMonthDay(date);
													// The array from getYearMonthDay is read as year,
													// month, day at indexes 0, 1 and 2.
													issue.setYear(yearMonthDay[0]);
													issue.setMonth(yearMonthDay[1]);
													issue.setDay(yearMonthDay[2]);

												}
												// No date info, synchronize date properties to null
												else
												{

													issue.setYear(null);
													issue.setMonth(null);
													issue.setDay(null);

												}

												issue.setNumber(KCKeyPath.getInteger(mapIss, "number"));
												issue.setIsFree(KCKeyPath.getBoolean(mapIss, "is_free"));
												// has_right is kept separately as the catalog's own
												// right, apart from the overall hasRight flag.
												issue.setHasRightFromCatalog(KCKeyPath.getBoolean(mapIss, "has_right"));

												// Rights granted by the catalog mark the Issue as having rights
												if (issue.getHasRightFromCatalog())
												{
													// A catalog right only ever sets hasRight to true. A
													// false catalog value leaves an existing hasRight
													// untouched.
													issue.setHasRight(Boolean.TRUE);
												}

												// Only the first product id is kept, read through
												// the dotted index path "product_ids.0".
												final String productIdentifier = KCKeyPath.getNonEmptyString(mapIss, "product_ids.0");
												issue.setProductIdentifier(productIdentifier);

												// Synchronize releases, previews and add-ins of this Issue
												syncReleases(realm, issue, mapIss);
												// Previews copy the parent's name, date, day fields
												// and number, so syncPreviews must come after those
												// are set on the Issue. Releases are synced first,
												// so computeStatus sees them.
												syncPreviews(realm, issue, mapIss);
												syncAddIns(realm, issue, mapIss);

												// If Issue is not Free
												if (productIdentifier != null && !issue.getIsFree())
												{
													// Collect the product to retrieve
													productIdentifiers.add(productIdentifier);
												}

												// Status is computed after releases, previews,
												// add-ins and rights are all synchronized.
												KCIssue.computeStatus(issue);
												serverIssueMids.add(serverIssueMid);

											}

											// Uses the prefetched main Issues of this Version. An
											// Issue that appears in the response is left active.
											if (mainIssuesByVersion != null && mainIssuesByVersion.get(version.getObjectId()) != null)
											{

												for (KCIssue issue : mainIssuesByVersion.get(version.getObjectId()))
												{

													// Deactivate Issues that were not included in serverIssueMids
													if (!serverIssueMids.contains(issue.getMid()))
													{
														issue.setInCatalog(Boolean.FALSE);
													}

												}

											}

										}
										else
										{

											// Deactivate issue in the Version on Realmdb
											final RealmResults<KCIssue> issues = realm.where(KCIssue.class).equalTo("parentVersion.objectId", version.getObjectId()).findAll();
											// When the Version has no "issues" list, every Issue
											// whose parent is this Version is marked out of
											// catalog, whatever its kind.
											for (KCIssue issue : issues)
											{
												issue.setInCatalog(Boolean.FALSE);
											}

										}

									}

									// The MID is recorded even under lazy loading, so Versions the
									// server still lists are never deactivated.
									serverVersionMids.add(serverVersionMid);

								}

								// Only Versions that were in catalog before the sync are checked
								// against the server list.
								if (versionsInCatalogByTitle != null && versionsInCatalogByTitle.get(title.getObjectId()) != null)
								{

									for (KCVersion version : versionsInCatalogByTitle.get(title.getObjectId()))
									{

										// Deactivate Versions that were not included in serverVersionMids
										if (!serverVersionMids.contains(version.getMid()))
										{
											// A Version dropped from the catalog also loses its
											// main-version flag.
											version.setInCatalog(Boolean.FALSE);
											version.setIsMainVersion(Boolean.FALSE);
										}

									}

								}

							}
							else
							{

								// Deactivate version in the Title on Realmdb
								final RealmResults<KCVersion> versions = realm.where(KCVersion.class).equalTo("parentTitle.objectId", title.getObjectId()).findAll();
								// Unlike the in-catalog check above, this query covers all
								// Versions of the Title.
								for (KCVersion version : versions)
								{
									version.setInCatalog(Boolean.FALSE);
								}

							}

							// The stored MID equals serverTitleMid here, because Titles are found
							// or created by that MID.
							serverTitleMids.add(title.getMid());

						}

						// Deactivate Titles that were not included in serverTitleMids
						for (KCTitle title : titlesToDeactivate)
						{

							// titlesToDeactivate was queried before any Title was touched, so only
							// Titles that were in catalog at the start are candidates.
							if (!serverTitleMids.contains(title.getMid()))
							{
								title.setInCatalog(Boolean.FALSE);
							}

						}

						// The product operation is enqueued before the commit, with the set
						// collected during this run.
						if (productIdentifiers.size() > 0)
						{
							retrieveProducts();
						}

						// Commits every change of the sync at once. Listeners run only after this
						// point.
						realm.commitTransaction();

						final long endTime = new Date().getTime();
						// Milliseconds become seconds by multiplying by 0.001, so 2350 ms logs as
						// "2.35s".
						Log.i(TAG, "Fetched remote catalog in " + (((double) (endTime - startTime)) * 0.001) + "s");

						// Rights are compiled only when full Issue data was fetched, that is with
						// lazy loading off and raw rights enabled.
						if (!mKCCtx.getSettings().isLazyLoading() && mKCCtx.getSettings().isRawRightsEnabled())
						{

							// Try to compile the rights
							final KCCompileRightsOperation compileRightsOperation = new KCCompileRightsOperation(mKCCtx);
							// The sync's own success or failure then waits on the rights
							// compilation and takes its result.
							compileRightsOperation.setPrivateListener(new Listener<KCCompileRightsOperation, KCCompileRightsOperation.Response>()
							{

								@Override
								public void onSuccess(KCCompileRightsOperation operation, KCCompileRightsOperation.Response response)
								{
									triggerSuccess(new Response());
								}

								@Override
								public void onFailure(KCCompileRightsOperation operation, @NonNull Error e)
								{
									triggerFailure(e);
								}

							});
							mKCCtx.enqueueOperation(compileRightsOperation);

						}
						else
						{
							// Without rights compilation the operation succeeds as soon as the
							// transaction is committed.
							triggerSuccess(new Response());
						}

					}

				});

			}

			@Override
			public void onFailure(KCAPIRequestOperation operation, @NonNull Error e)
			{
				// A failed API request fails this operation directly, and no Realm work is done.
				triggerFailure(e);
			}

		});
		// Only the request is enqueued here. Everything else happens in its callbacks.
		mKCCtx.enqueueOperation(apiRequestOperation);

	}

	/**
	 * Builds every lookup map from the given Realm. It must run inside the sync transaction,
	 * because the cached objects are modified afterwards.
	 */
	public final void prefetchCatalogData(Realm realm)
	{
		titlesByMid = KCPrefetchUtils.getAllTitlesByMid(realm);

		versionsByMidAndTitle = KCPrefetchUtils.getVersionsByMidAndTitle(realm);
		// Derived from the map just built, so it must come after versionsByMidAndTitle.
		versionsInCatalogByTitle = KCPrefetchUtils.getVersionsInCatalogByTitle(versionsByMidAndTitle);

		mainIssuesByVersion = KCPrefetchUtils.getMainIssuesByVersion(realm);

		issuesByVersionAndIssueMid = KCPrefetchUtils.getIssuesByVersionAndIssueMid(realm);
		// Derived from issuesByVersionAndIssueMid, hence the order of these two calls.
		issuesInCatalogByVersionAndIssueMid = KCPrefetchUtils.getIssuesInCatalogByVersionAndIssueMid(issuesByVersionAndIssueMid);

		previewsByMidAndParentIssue = KCPrefetchUtils.getPreviewsByMidAndParentIssue(realm);
		// Same pattern: the in-catalog preview lists are derived from the full preview map.
		previewsInCatalogByIssue = KCPrefetchUtils.getPreviewsInCatalogByIssue(previewsByMidAndParentIssue);

		addInsByMidAndParentIssue = KCPrefetchUtils.getAddInsByMidAndParentIssue(realm);
		// Same pattern for add-ins.
		addInsInCatalogByIssue = KCPrefetchUtils.getAddInsInCatalogByIssue(addInsByMidAndParentIssue);

		releasesByIssueAndFormat = KCPrefetchUtils.getReleasesByIssueAndFormat(realm);
	}

	/**
	 * Replaces any earlier product operation with a new one for the collected ids. The field is
	 * later handed to the did-finish listeners.
	 */
	public final void retrieveProducts()
	{

		retrieveProductsOperation = new KCRetrieveProductsOperation(mKCCtx);
		retrieveProductsOperation.setProductIdentifiers(productIdentifiers);
		mKCCtx.enqueueOperation(retrieveProductsOperation);
	}

	/**
	 * Synchronizes the add-ins listed under "add_ins" of a main Issue. Each add-in is reused from
	 * the cache, found by parent and MID, or created, then given its own releases, Title and
	 * Version. Add-ins in catalog that are missing from the list, or all of them when the key is
	 * absent, are marked out of catalog.
	 */
	public final void syncAddIns(@NonNull Realm realm, @NonNull final KCIssue parentIssue, Map<String, Object> mapIssue)
	{
		final List<Map<String, Object>> objects = KCKeyPath.getMapList(mapIssue, "add_ins");

		if (objects != null)
		{
			Set<String> serverAddInsMids = new HashSet<>();

			for (Map<String, Object> mapAI : objects)
			{
				final String serverIssueMid = KCKeyPath.getNonEmptyString(mapAI, "mid");

				if (serverIssueMid == null)
				{
					Log.e(TAG, KCKeyPath.get(mapAI, "mid") + " is not a valid mid");
					continue;
				}

				// The key joins the add-in MID and the parent Issue's object id, so the same MID
				// under another parent is a different add-in.
				KCIssue addIn = KCKeyPath.get(addInsByMidAndParentIssue, serverIssueMid + "." + parentIssue.getObjectId(), KCIssue.class);

				// If no Issue was cached, look it up by parent Issue and MID
				if (addIn == null)
				{
					// The query is scoped to this parent Issue, the same way as the cache key.
					addIn = realm.where(KCIssue.class)
						.equalTo("addInParentIssue.objectId", parentIssue.getObjectId())
						.equalTo("mid", serverIssueMid).findFirst();

					// If still no Issue
					if (addIn == null)
					{
						// Create Issue for synchronization
						addIn = KCRealm.createWithObjectId(realm, KCIssue.class);
						// The parent link is set only on creation. Reused add-ins already belong
						// to this parent through the cache key or the query.
						addIn.setAddInParentIssue(parentIssue);
						addIn.setMid(serverIssueMid);
					}
				}

				// Synchronize Issue properties
				addIn.setInCatalog(Boolean.TRUE);
				addIn.setIsAddIn(Boolean.TRUE);
				// Add-ins draw from the same counter as main Issues, so they sit between their
				// parent and the next main Issue.
				addIn.setPosition(issuePosition++);

				addIn.setNumber(KCKeyPath.getInteger(mapAI, "number"));
				addIn.setName(KCKeyPath.getNonEmptyString(mapAI, "name"));

				// Handle date
				final Date date = KCDate.asDate(KCKeyPath.getNonEmptyString(mapAI, "date"));

				// The day fields follow the same rule as main Issues: explicit year, month and
				// day, otherwise derived from the date, otherwise cleared.
				addIn.setDate(date);

				final Number yearNum = KCKeyPath.getNumber(mapAI, "year");
				final Number monthNum = KCKeyPath.getNumber(mapAI, "month");
				final Number dayNum = KCKeyPath.getNumber(mapAI, "day");

				// If year, month and day are set
				if ((yearNum != null) && (monthNum != null) && (dayNum != null))
				{
					// Synchronize date properties using server values
					addIn.setYear(yearNum.intValue());
					addIn.setMonth(monthNum.intValue());
					addIn.setDay(dayNum.intValue());
				}
				// If date
				else if (date != null)
				{

					// Synchronize date properties using local date
					final int[] yearMonthDay = KCDate.getYearMonthDay(date);
					addIn.setYear(yearMonthDay[0]);
					addIn.setMonth(yearMonthDay[1]);
					addIn.setDay(yearMonthDay[2]);

				}
				// No date info, synchronize date properties to null
				else
				{

					addIn.setYear(null);
					addIn.setMonth(null);
					addIn.setDay(null);

				}

				// Synchronize releases, title and version of this Issue
				syncReleases(realm, addIn, mapAI);
				// Add-ins carry their own source Version and Title, which may differ from the
				// parent Issue's.
				syncTitleAndVersion(realm, addIn, mapAI);

				// Computed after releases and parent Version are set.
				KCIssue.computeStatus(addIn);
				serverAddInsMids.add(serverIssueMid);
			}

			// Only add-ins in catalog before the sync are candidates for deactivation.
			if (addInsInCatalogByIssue != null && addInsInCatalogByIssue.get(parentIssue.getObjectId()) != null)
			{
				for (KCIssue addIn : addInsInCatalogByIssue.get(parentIssue.getObjectId()))
				{
					// Deactivate Add-ins that were not included in serverAddInsMids
					if (!serverAddInsMids.contains(addIn.getMid()))
					{
						addIn.setInCatalog(Boolean.FALSE);
					}
				}
			}
		}
		else
		{
			// Deactivate add-ins for the parentIssue on Realmdb
			if (addInsInCatalogByIssue != null && addInsInCatalogByIssue.get(parentIssue.getObjectId()) != null)
			{
				// No "add_ins" key means the parent Issue has no add-ins in catalog any more.
				for (KCIssue addIn : addInsInCatalogByIssue.get(parentIssue.getObjectId()))
				{
					addIn.setInCatalog(Boolean.FALSE);
				}
			}
		}
	}

	/**
	 * Synchronizes the single "preview" map of a main Issue. The preview copies the parent's
	 * display fields and takes its releases from the parent's payload. Previews in catalog with a
	 * different MID, or all of them when the key is absent, are marked out of catalog.
	 */
	public final void syncPreviews(@NonNull Realm realm, @NonNull final KCIssue parentIssue, Map<String, Object> mapIssue)
	{

		final Map<String, Object> mapPrev = KCKeyPath.getMap(mapIssue, "preview");

		if (mapPrev != null)
		{

			// Holds at most one MID, because the payload carries one preview map.
			final Set<String> serverPreviewsMids = new HashSet<>();

			// An invalid MID is only logged. The set stays empty, so every preview of this parent
			// in catalog is deactivated below.
			final String serverIssueMid = KCKeyPath.getNonEmptyString(mapPrev, "mid");

			if (serverIssueMid == null)
			{
				Log.e(TAG, KCKeyPath.get(mapPrev, "mid") + " is not a valid mid");
			}
			else
			{

				// The key joins the preview MID and the parent Issue's object id.
				KCIssue preview = KCKeyPath.get(previewsByMidAndParentIssue, serverIssueMid + "." + parentIssue.getObjectId(), KCIssue.class);

				// If no Issue was cached, look it up by parent Issue and MID
				if (preview == null)
				{
					// The query is scoped to this parent Issue through previewParentIssue.
					preview = realm.where(KCIssue.class)
						.equalTo("previewParentIssue.objectId", parentIssue.getObjectId())
						.equalTo("mid", serverIssueMid).findFirst();

					// If still no Issue
					if (preview == null)
					{
						// Create Issue for synchronization
						preview = KCRealm.createWithObjectId(realm, KCIssue.class);
						preview.setPreviewParentIssue(parentIssue);
						preview.setMid(serverIssueMid);
					}
				}

				// Synchronize Issue properties
				preview.setInCatalog(Boolean.TRUE);
				preview.setIsPreview(Boolean.TRUE);
				// Previews take their position from the shared Issue counter, right after their
				// parent.
				preview.setPosition(issuePosition++);

				// Preview data comes from the parent issue
				preview.setName(parentIssue.getName());
				preview.setDate(parentIssue.getDate());
				preview.setYear(parentIssue.getYear());
				preview.setMonth(parentIssue.getMonth());
				preview.setDay(parentIssue.getDay());
				preview.setNumber(parentIssue.getNumber());

				// Synchronize releases of this Issue
				syncReleases(realm, preview, mapIssue);

				// The releases synced just above come from the parent's map mapIssue, not from
				// mapPrev. For a preview, syncReleases skips "package-451" and leaves sizes
				// unchanged.
				KCIssue.computeStatus(preview);
				serverPreviewsMids.add(serverIssueMid);
			}

			// Only previews in catalog before the sync are candidates for deactivation.
			if (previewsInCatalogByIssue != null && previewsInCatalogByIssue.get(parentIssue.getObjectId()) != null)
			{
				for (KCIssue preview : previewsInCatalogByIssue.get(parentIssue.getObjectId()))
				{
					// Deactivate Previews that were not included in serverPreviewsMids
					if (!serverPreviewsMids.contains(preview.getMid()))
					{
						preview.setInCatalog(Boolean.FALSE);
					}
				}
			}
		}
		else
		{
			// Deactivate previews for the parentIssue on Realmdb
			if (previewsInCatalogByIssue != null && previewsInCatalogByIssue.get(parentIssue.getObjectId()) != null)
			{
				// No "preview" key means every preview of the parent is marked out of catalog.
				for (KCIssue preview : previewsInCatalogByIssue.get(parentIssue.getObjectId()))
				{
					preview.setInCatalog(Boolean.FALSE);
				}
			}
		}
	}

	/**
	 * Attaches an add-in to the Version and Title given under its "version" key, creating either
	 * by MID when it is not stored. It sets neither in-catalog flags nor positions on them.
	 * Without a "version" map the Issue keeps its current parent Version.
	 */
	public final void syncTitleAndVersion(Realm realm, @NonNull final KCIssue issue, Map<String, Object> object)
	{

		// Analyse 'source' Versions of this Issue
		final Map<String, Object> mapVer = KCKeyPath.getMap(object, "version");

		if (mapVer != null)
		{

			final String serverVersionMid = KCKeyPath.getNonEmptyString(mapVer, "mid");

			if (serverVersionMid == null)
			{
				Log.e(TAG, KCKeyPath.get(mapVer, "mid") + " is not a valid mid");
				// An invalid Version MID stops here, before any Title or Version is created.
				return;
			}

			// Look up the Title by MID, create it if missing
			final Map<String, Object> mapTtl = KCKeyPath.getMap(mapVer, "title");
			final String serverTitleMid = KCKeyPath.getNonEmptyString(mapTtl, "mid");

			if (serverTitleMid == null)
			{
				Log.e(TAG, KCKeyPath.get(mapTtl, "mid") + " is not a valid mid");
				return;
			}

			// Unlike the main loop, this looks Titles up in Realm without the prefetched maps, so
			// objects created earlier in the same transaction are found too.
			KCTitle title = realm.where(KCTitle.class).equalTo("mid", serverTitleMid).findFirst();
			if (title == null)
			{
				title = KCRealm.createWithObjectId(realm, KCTitle.class);
				title.setMid(serverTitleMid);
			}

			if (mapTtl.containsKey("title"))
			{
				title.setName(KCKeyPath.getString(mapTtl, "title"));
			}
			if (mapTtl.containsKey("periodicity"))
			{
				title.setPeriodicity(KCKeyPath.getNonEmptyString(mapTtl, "periodicity"));
			}

			// Look up the Version by MID
			KCVersion version = realm.where(KCVersion.class).equalTo("mid", serverVersionMid).findFirst();
			// The Version is looked up by MID alone, whatever its Title, and is then linked to the
			// Title from this payload.
			if (version == null)
			{
				// If doesn't exist, create it
				version = KCRealm.createWithObjectId(realm, KCVersion.class);
				version.setMid(serverVersionMid);
			}

			if (mapVer.containsKey("name"))
			{
				version.setName(KCKeyPath.getString(mapVer, "name"));
			}

			// Assigns both links every time, so the add-in always follows the latest source data.
			version.setParentTitle(title);
			issue.setParentVersion(version);
		}

	}

	/**
	 * Synchronizes the "releases" list of an Issue, keyed by format. Each Release is reused from
	 * the cache or created, then given a position and, except for previews, a size. Releases
	 * missing from the list are deleted only when their status is NONE or DOWNLOADABLE. When the
	 * list is absent, all releases with those statuses are deleted.
	 */
	public final void syncReleases(Realm realm, @NonNull final KCIssue parentIssue, Map<String, Object> mapIssue)
	{

		final List<Map<String, Object>> mapRelList = KCKeyPath.getMapList(mapIssue, "releases");

		if (mapRelList != null)
		{

			// Collects the formats kept. A repeated format in the payload reuses the same cached
			// Release.
			final Set<String> serverReleasesFormats = new HashSet<>();

			for (Map<String, Object> mapRel : mapRelList)
			{

				final String serverFormat = KCKeyPath.getNonEmptyString(mapRel, "format");

				if (serverFormat == null)
				{
					// A release without a non-empty format is skipped, so its format is absent
					// from the set and may be deleted below.
					Log.e(TAG, "Release data is not a dictionary with valid format: " + mapRel);
					continue;
				}

				// Previews never get a "package-451" release, so any such release under a preview
				// is treated as missing and becomes a deletion candidate.
				if (parentIssue.getIsPreview() && "package-451".equals(serverFormat))
				{
					// Previews get no package-451 release
					continue;
				}

				// Retrieve cached Release by format before creating it
				KCIssueRelease release = KCKeyPath.get(releasesByIssueAndFormat, parentIssue.getObjectId() + "." + serverFormat, KCIssueRelease.class);

				// If no Release was cached
				if (release == null)
				{
					// Create Release for synchronization
					release = KCRealm.createWithObjectId(realm, KCIssueRelease.class);
					// New Releases are linked to the Issue and given the format only at creation.
					// Cached ones already match through the lookup key.
					release.setParentIssue(parentIssue);
					release.setFormat(serverFormat);
				}

				// Synchronize Release properties
				release.setPosition(releasePosition++);

				// Retrieve release size
				Number numberSize = KCKeyPath.getPositiveNonNullNumber(mapRel, "size");

				// In case of preview, size is left unchanged
				if (!parentIssue.getIsPreview() && numberSize != null)
				{
					// For package-451, an existing positive size is only replaced by a smaller one
					if (!"package-451".equals(serverFormat) || release.getSize() == null
						|| release.getSize() > numberSize.longValue() || release.getSize() <= 0L)
					{
						// For example, a stored "package-451" size of 120 becomes 100 when the
						// server sends 100, stays 120 when it sends 150, and is always replaced
						// when the stored size is null or not positive. Other formats always take
						// the positive server size.
						release.setSize(numberSize.longValue());
					}
				}

				// The stored format equals serverFormat, because both the lookup and the creation
				// use it.
				serverReleasesFormats.add(release.getFormat());

			}

			// Only Releases that existed before the sync are considered. Ones created in this call
			// are not in the prefetched map.
			if (releasesByIssueAndFormat != null && releasesByIssueAndFormat.get(parentIssue.getObjectId()) != null)
			{
				for (Map.Entry<String, KCIssueRelease> kcIssueReleaseEntry : releasesByIssueAndFormat.get(parentIssue.getObjectId()).entrySet())
				{
					// Delete downloadable Releases that were not included in serverReleasesFormats
					KCIssueRelease issueRelease = kcIssueReleaseEntry.getValue();
					// Matched by the map key, which is the Release's format.
					if (!serverReleasesFormats.contains(kcIssueReleaseEntry.getKey()))
					{
						KCIssueRelease.Status s = KCIssueRelease.getStatus(issueRelease);
						// Releases in any other status are kept, even when the server no longer
						// lists their format.
						if (s == KCIssueRelease.Status.NONE || s == KCIssueRelease.Status.DOWNLOADABLE)
						{
							KCRealm.deleteObject(realm, issueRelease);
						}
					}
				}
			}

		}
		else
		{

			// Delete downloadable releases of the Issue on Realmdb
			if (releasesByIssueAndFormat != null && releasesByIssueAndFormat.get(parentIssue.getObjectId()) != null)
			{
				// No "releases" key: every Release of the Issue in status NONE or DOWNLOADABLE is
				// deleted, the rest are kept.
				for (Map.Entry<String, KCIssueRelease> kcIssueReleaseEntry : releasesByIssueAndFormat.get(parentIssue.getObjectId()).entrySet())
				{
					KCIssueRelease issueRelease = kcIssueReleaseEntry.getValue();
					KCIssueRelease.Status s = KCIssueRelease.getStatus(issueRelease);
					if (s == KCIssueRelease.Status.NONE || s == KCIssueRelease.Status.DOWNLOADABLE)
					{
						KCRealm.deleteObject(realm, issueRelease);
					}
				}
			}

		}

	}

	/**
	 * Reports the outcome to ContextListener instances on the main handler. A result error selects
	 * the failure callback, otherwise the finish callback, which also gets the product operation.
	 */
	@Override
	public void finish()
	{

		// Any error set through triggerFailure, from the API request or the rights compilation,
		// lands in this branch.
		if (getResultError() != null)
		{

			final List<? extends KCContextListener> listeners = mKCCtx.getListeners();

			if (listeners.size() > 0)
			{
				mKCCtx.getMainHandler().post(new Runnable()
				{

					@Override
					public void run()
					{
						for (KCContextListener listener : listeners)
						{
							if (listener instanceof ContextListener)
							{
								final ContextListener l = (ContextListener) listener;
								l.contextDidFailToFetchRemoteCatalog(KCFetchRemoteCatalogOperation.this);
							}
						}
					}

				});

			}

		}
		else
		{

			final List<? extends KCContextListener> listeners = mKCCtx.getListeners();
			if (listeners.size() > 0)
			{
				mKCCtx.getMainHandler().post(new Runnable()
				{

					@Override
					public void run()
					{
						for (KCContextListener listener : listeners)
						{
							if (listener instanceof ContextListener)
							{
								final ContextListener l = (ContextListener) listener;
								// retrieveProductsOperation is null when no paid product ids were
								// found.
								l.contextDidFinishFetchingRemoteCatalog(KCFetchRemoteCatalogOperation.this, retrieveProductsOperation);
							}
						}
					}

				});
			}

		}

	}

	// endregion



	// region Contextual definitions

	public static class Response {}

	/**
	 * Only listeners implementing this interface among the context's listeners are notified. The
	 * others are skipped by the instanceof checks.
	 */
	public interface ContextListener extends KCContextListener
	{

		/**
		 * Called on the main handler when execute starts, before the API request is enqueued.
		 */
		void contextWillStartFetchingRemoteCatalog(@NonNull KCFetchRemoteCatalogOperation operation);
		/**
		 * Called on the main handler from finish when the operation ended with an error.
		 */
		void contextDidFailToFetchRemoteCatalog(@NonNull KCFetchRemoteCatalogOperation operation);
		/**
		 * Called on the main handler from finish after success. The second argument is null unless
		 * products were requested.
		 */
		void contextDidFinishFetchingRemoteCatalog(@NonNull KCFetchRemoteCatalogOperation operation, @Nullable KCRetrieveProductsOperation retrieveProductsOperation);

	}

	// endregion

}
