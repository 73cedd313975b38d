/*
 * Loads a collection's records on a background thread, wraps each one as picture-item properties,
 * and hands them in small batches to the list adapter on the UI thread. onPreExecute marks the
 * view as refreshing and, for a full refresh, clears the adapter and resets the resume index.
 * doInBackground joins the view filter to the collection filter, clears the collection, then
 * either loads everything or browses one block from the last position. onProgressUpdate adds each
 * batch and starts icon loads, and onPostExecute pushes the end-of-records flag and footer state,
 * then disposes. The collection view is held weakly, and losing it counts as cancellation.
 */
package com.pelvera.android.framework.asynctasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.views.picturemap.XonePictureItemProperties;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListDataHolderV3;
import com.pelvera.list.ListItemCachedV3;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

@SuppressLint("NewApi")
public class BackgroundPictureMapThread extends AsyncTask<Boolean, Object, Void> {
	private static final String TAG = "BackgroundPictureMapThread";
	/**
	 * Pairs a record's position in this run with its built item, so a batch can travel through
	 * publishProgress as Object varargs.
	 */
	private static class PublishObject {
		public int Index;
		public ListItemCachedV3 Item;
		public PublishObject(int i, ListItemCachedV3 a) {
			Index = i;
			Item = a;
		}
	}

	/**
	 * Batch threshold for publishing; the value 1 switches browse mode to time-based flushing
	 * every 200 ms.
	 */
	private int nMinProgressUpdate;
	/**
	 * In browse mode the loop runs while i <= this value, so a value of 20 reads positions 0 to
	 * 20, which is 21 records.
	 */
	private int nMaxRecordsBlock;
	/**
	 * Cursor position that browse mode moves to before reading; advanced once per record in append
	 * mode and written back to the view, so the next run resumes there.
	 */
	private int nLastIndexObject;

	private boolean bRefresh;
	/**
	 * Set at the end of either load mode and passed to the view in onPostExecute.
	 */
	private boolean bRecordsEof;

	private String sFilter;
	/**
	 * Comma-separated record positions to rebuild; when empty the task does a normal append load.
	 */
	private String sRefreshIndex;
	private String sCellEvenColor;
	private String sCellOddColor;

	private ListDataHolderV3 listDataHolderV3;

	private IXoneCollection dataCollection;
	private XoneDataLayout dataLayout;

	private final IXoneListAdapter listAdapter;

	private Map<String, String> mapPictureProperties;
	private final WeakReference<ICollectionListView> weakReferenceCollectionView;

	/**
	 * Icon paths already queued for loading in this run, so each distinct path is fetched once;
	 * cleared at the start of doInBackground.
	 */
	private ArrayList<String> lstIcons;

	/**
	 * True while doInBackground runs; onCancelled disposes only when it is set.
	 */
	private boolean bIsExecuting;

	public BackgroundPictureMapThread(
			ICollectionListView CollectionView,
			IXoneCollection DataCollection,
			XoneDataLayout DataLayout,
			IXoneListAdapter listAdapterItems,
			Map<String, String> aMapPictureProperties,
			boolean Refresh,
			String RefreshIndex,
			int MaxRecordsBlock,
			int MinProgressUpdate
			) {
		super();

		// Held weakly so the task does not keep the view alive; isCancelledExtended treats a
		// collected view as cancellation.
		weakReferenceCollectionView = new WeakReference<>(CollectionView);
		dataCollection = DataCollection;
		dataLayout = DataLayout;
		listAdapter = listAdapterItems;

		mapPictureProperties = aMapPictureProperties;

		bRefresh = Refresh;
		sRefreshIndex = RefreshIndex;

		nMaxRecordsBlock = MaxRecordsBlock;
		nMinProgressUpdate = MinProgressUpdate;

		// CollectionView must be non-null here; onPreExecute reads this index again, after a
		// possible reset to 0.
		nLastIndexObject = CollectionView.getLastIndexObjectView();

		sFilter = CollectionView.getFilter();

		bIsExecuting = false;

		lstIcons = new ArrayList<>();
	}

	private ICollectionListView getCollectionView() {
		return weakReferenceCollectionView.get();
	}

	/**
	 * Ends the browse cursor, then disposes the task's references even if EndBrowse throws.
	 */
	private void doCancel(IXoneCollection DataCollection) {
		try {
			Utils.DebugLog("XoneAndroidFramework", "AsyncTask cancelando...");
			if (DataCollection != null)
				DataCollection.EndBrowse();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			finishTheTask();
		}
	}

	/**
	 * Opens a browse cursor, moves it to nLastIndexObject and reads forward through one block,
	 * publishing batches; the finally at the end ends the browse on every exit after the cursor
	 * opens.
	 */
	private void loadItemsWithStartbrowse(IXoneCollection DataCollection) throws Exception {
		if (DataCollection == null) return;

		try {
			if (isCancelledExtended()) {
				doCancel(DataCollection);
				return;
			}

			try {
				DataCollection.StartBrowse();
			} catch (XoneGenericException e) {
				e.printStackTrace();
				if (e.getMessage() != null) {
					// On a closed-database error it waits three seconds and retries StartBrowse
					// once; any other message is rethrown.
					if (e.getMessage().contains("MovePtr failed. attempt to re-open an already-closed object")) {
						Utils.DebugLog("XoneAndroidFramework", "¡Objeto bd cerrado!");

						//Intentamos esperar un tiempo y volver a ejecutar el Start Browse...
						Thread.sleep(3000);
						DataCollection.StartBrowse();

					} else
						throw e;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

		} catch (Exception e) {
			// A failure whose message mentions re-opening a closed object ends the method quietly
			// without reading; any other failure propagates to doInBackground.
			if (e.getMessage() == null || !e.getMessage().contains("re-open an already-closed")) {
				e.printStackTrace();
				throw e;
			}

			return;
		}

		final char sdelim = ',';
		// Commas wrap the list so lookups match whole entries only: with "3,12" the search text is
		// ",3,12,"; i=1 looks for ",1," and misses, while i=12 finds ",12,".
		final String RefreshIndexSearch = sdelim + sRefreshIndex + sdelim;
		final StringBuilder RefreshIndexSearch_idx = new StringBuilder();

		try {
			if (isCancelledExtended()) {
				doCancel(DataCollection);
				return;
			}

			try {
				// A failed move is only logged; reading continues from wherever the cursor stands.
				DataCollection.MoveTo(nLastIndexObject);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (isCancelledExtended()) {
				doCancel(DataCollection);
				return;
			}

			boolean bFillRecord = true;
			int i = 0;
			int CountPublishObject = 0;

			long ultimoCallback = Calendar.getInstance().getTimeInMillis();
			// Six slots suffice because the flush fires once CountPublishObject reaches 5, so at
			// most slots 0 to 5 are filled.
			PublishObject[] itemsToPublish = new PublishObject[6];
			Arrays.fill(itemsToPublish, null);

			if (DataCollection.getCurrentItem() != null) {

				if (listDataHolderV3 == null) {
					if (isCancelledExtended()) return;
					// Built lazily, only when there is a current record; it supplies the CSS lists
					// every item is built from.
					listDataHolderV3 = new ListDataHolderV3(DataCollection, dataLayout, 2, false);
				}

				//Recorremos los elementos de la Colección
				while (DataCollection.getCurrentItem() != null && i <= nMaxRecordsBlock) {
					if (isCancelledExtended()) {
						doCancel(DataCollection);
						return;
					}

					// With a refresh list, only listed positions are rebuilt; i counts records
					// from the MoveTo position, and unlisted records are skipped while the cursor
					// still advances.
					if (!TextUtils.isEmpty(sRefreshIndex)) {
						RefreshIndexSearch_idx.setLength(0);
						RefreshIndexSearch_idx.append(sdelim);
						RefreshIndexSearch_idx.append(i);
						RefreshIndexSearch_idx.append(sdelim);

						bFillRecord = RefreshIndexSearch.contains(RefreshIndexSearch_idx.toString());
					}

					if (bFillRecord) {
						XonePictureItemProperties xonePictureItem =
							new XonePictureItemProperties(listDataHolderV3.getListPropCSS(), listDataHolderV3.getListFrameCSS(), DataCollection.getCurrentItem(), dataLayout, mapPictureProperties);

						// Alternating colours apply only when both are configured and the item has
						// no colour of its own; even i gets the even colour.
						if (!TextUtils.isEmpty(sCellEvenColor)
								&& !TextUtils.isEmpty(sCellOddColor)
								&& TextUtils.isEmpty(xonePictureItem.getColorView())
								) {
							xonePictureItem.setColorView(i % 2 == 0 ? sCellEvenColor : sCellOddColor);
						}

						itemsToPublish[CountPublishObject] = new PublishObject(i, xonePictureItem);

						long ahora = Calendar.getInstance().getTimeInMillis();
						// CountPublishObject is the slot just filled, so a batch holds one more
						// item than the count. With nMinProgressUpdate 3, slots 0 to 3 fill, and
						// at slot 3 the test 3>=3 publishes 4 items.
						if ((nMinProgressUpdate == 1 && ahora - ultimoCallback > 200) //Si el Progreso del Tracking = 1 , se consulta cada 200 milisegundos
								|| CountPublishObject >= 5 //si encontró 5 objetos
								|| CountPublishObject >= nMinProgressUpdate
								) {
							if (isCancelledExtended()) {
								doCancel(DataCollection);
								return;
							}

							ultimoCallback = Calendar.getInstance().getTimeInMillis();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
								publishProgress(Arrays.copyOf(itemsToPublish, CountPublishObject + 1));
							else
								publishProgress(itemsToPublish.clone());

							// Both copyOf and clone hand publishProgress a new array, so clearing
							// this one for reuse does not touch the published batch.
							Arrays.fill(itemsToPublish, null);
							CountPublishObject = 0;
						} else
							CountPublishObject++;
					}

					if (isCancelledExtended()) {
						doCancel(DataCollection);
						return;
					}

					try {
						DataCollection.MoveNext();
					} catch(Exception e) {
						// A failed move returns at once; the finally block still ends the browse.
						return;
					}
					i++;
					// Only append loads move the resume point; refreshing selected rows leaves it
					// unchanged.
					if (TextUtils.isEmpty(sRefreshIndex)) nLastIndexObject++;
				}
			}

			if (isCancelledExtended()) {
				doCancel(DataCollection);
				return;
			}

			// Here the count equals the number of filled slots, because it was incremented after
			// the last fill; right after a flush it is 0 and nothing is sent.
			if (CountPublishObject > 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					publishProgress(Arrays.copyOf(itemsToPublish, CountPublishObject));
				else
					publishProgress(itemsToPublish.clone());

				Arrays.fill(itemsToPublish, null);
			}

			ICollectionListView CollectionView = getCollectionView();
			if (CollectionView != null)
				CollectionView.setLastIndexObjectView(nLastIndexObject);

			// If the loop stopped at the block limit there is still a current item, so the flag
			// stays false and more blocks can be loaded.
			bRecordsEof = DataCollection.getCurrentItem() == null;

		} finally {
			DataCollection.EndBrowse();
		}
	}

	/**
	 * Returns true when the owner object exists and has an empty id string, unless "check-owner"
	 * parses false (default true). A failure reading that property is logged and the check goes
	 * on; a failure reading the id gives false.
	 */
	private static boolean checkIfNewContentObject(IXoneCollection xoneCollection) {
		if (xoneCollection == null) return false;

		try {
			boolean bCheckOwner = StringUtils.ParseBoolValue(xoneCollection.CollPropertyValue("check-owner"), true);
			if (!bCheckOwner) return false;
		} catch(Exception e) {
			e.printStackTrace();
		}

		IXoneObject xoneObjectOwner = xoneCollection.getOwnerObject();
		if (xoneObjectOwner == null)
			return false;
		else {
			try {
				String sId = xoneObjectOwner.GetObjectIdString();
				return TextUtils.isEmpty(sId);
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	private void loadItemsWithLoadAll(IXoneCollection DataCollection) throws Exception {
		// LoadAll is skipped when the collection is already full, the owner is new, or
		// "manual-load" is true.
		if (!DataCollection.getFull()  //si la colección está llena no hacemos el load all
				&& !checkIfNewContentObject(DataCollection) //o si el objeto padre es nuevo no realizamos la carga
				&& (!StringUtils.ParseBoolValue(DataCollection.CollPropertyValue("manual-load"), false))
		   )
		DataCollection.LoadAll();

		if (isCancelledExtended()) {
			doCancel(DataCollection);
			return;
		}

        long MaxRecord = DataCollection.getCount();
        long MinRecord = 0;

        String[] lstRefreshIdx = null;
        // In refresh mode the loop runs over the list entries, not the collection count.
        if (!TextUtils.isEmpty(sRefreshIndex)) {
            lstRefreshIdx = sRefreshIndex.split(",");
            MaxRecord = lstRefreshIdx.length;
            MinRecord = 0;
        }

		//Creamos el array para guardar los items a publicar
		PublishObject[] itemsToPublish;
		// Holds n+1 slots, or 6 when n is 1; the flush at CountPublishObject+1 >= n keeps the fill
		// within that.
		if (nMinProgressUpdate == 1) {
			itemsToPublish = new PublishObject[6];
		} else
			itemsToPublish = new PublishObject[nMinProgressUpdate + 1];

		long ultimoCallback = Calendar.getInstance().getTimeInMillis();

		//Recorremos los elementos de la Colección
        int CountPublishObject = 0;

		Arrays.fill(itemsToPublish, null);

		if (MaxRecord > 0) {
			if (listDataHolderV3 == null)
				listDataHolderV3 = new ListDataHolderV3(DataCollection, dataLayout, 2, false);
		}

        for (long i = MinRecord; i < MaxRecord; i++) {
			if (isCancelledExtended()) {
				doCancel(DataCollection);
				return;
			}

			IXoneObject Item;

            if (lstRefreshIdx != null) {
                // i is the list position, so the item index and even/odd colour follow the list
                // order. A non-numeric entry throws into doInBackground's error dialog, and
                // entries past the end are skipped.
                int nIdxReal = Integer.parseInt(lstRefreshIdx[(int) i]);
                if (nIdxReal >= DataCollection.getCount()) continue;

                Item = DataCollection.get(nIdxReal);
            } else
                Item = DataCollection.get((int) i);

			XonePictureItemProperties xonePictureItem =
				new XonePictureItemProperties(listDataHolderV3.getListPropCSS(), listDataHolderV3.getListFrameCSS(), Item, dataLayout, mapPictureProperties);

			if (!TextUtils.isEmpty(sCellEvenColor)
					&& !TextUtils.isEmpty(sCellOddColor)
					&& TextUtils.isEmpty(xonePictureItem.getColorView())
				) {
				xonePictureItem.setColorView(i % 2 == 0 ? sCellEvenColor : sCellOddColor);
			}

            itemsToPublish[CountPublishObject] = new PublishObject((int)i, xonePictureItem);

			long ahora = Calendar.getInstance().getTimeInMillis();
			// && binds before ||, so the rule is (n==1 and (200 ms elapsed or count>=5)) or
			// count+1>=n. With n=4, slots 0 to 3 fill and 4 items go out together; with n=1 every
			// item goes out alone.
			if ((nMinProgressUpdate == 1 && (ahora - ultimoCallback > 200	//Si el Progreso del Tracking = 1 , se consulta cada 200 milisegundos
				|| CountPublishObject >= 5)) //si encontró 5 objetos
				|| CountPublishObject + 1 >= nMinProgressUpdate ) {
				if (isCancelledExtended()) {
					doCancel(DataCollection);
					return;
				}
				ultimoCallback = Calendar.getInstance().getTimeInMillis();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					publishProgress(Arrays.copyOf(itemsToPublish, CountPublishObject + 1));
				else
					publishProgress(itemsToPublish.clone());

				Arrays.fill(itemsToPublish, null);
                CountPublishObject = 0;
			} else
				CountPublishObject++;
		}

		if (isCancelledExtended()) {
			doCancel(DataCollection);
			return;
		}

        if (CountPublishObject > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				publishProgress(Arrays.copyOf(itemsToPublish, CountPublishObject));
			else
				publishProgress(itemsToPublish.clone());
			Arrays.fill(itemsToPublish, null);
		}

        // After a full load the resume position is the number of records or refresh entries
        // iterated, and the end-of-records flag is set.
        nLastIndexObject = (int) MaxRecord;
        ICollectionListView CollectionView = getCollectionView();

        if (CollectionView != null)
			CollectionView.setLastIndexObjectView(nLastIndexObject);

		bRecordsEof = true;
    }

	/**
	 * Runs on the UI thread before the background work. A full refresh clears the adapter and
	 * resets the view's index to 0, and the index is read last so that reset reaches the browse.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		ICollectionListView collectionListView = getCollectionView();
		if (collectionListView == null)
			return;

		if (!isCancelledExtended()) {
			collectionListView.setIsListViewRefreshing(true);
			if (TextUtils.isEmpty(sRefreshIndex)) {

				if (bRefresh) {
					listAdapter.clear();

					//Seteo el número de registros de la lista a 0
					collectionListView.setLastIndexObjectView(0);

					//Decimos que el record set no ha alcanzado el eof
					collectionListView.setRecordsEof(false);
				}

                collectionListView.refreshFooter(0);
			}
		}

		//Leemos el índice del último objeto leído
		nLastIndexObject = collectionListView.getLastIndexObjectView();
	}

	/**
	 * Runs on the UI thread for each batch. Icons load under an "##OFF##" key and touch icons
	 * under an "##ON##" key, and the view must implement OnImageLoadedListener or the cast fails
	 * and is logged. From Honeycomb on, the thread pool lets icon loads run in parallel.
	 */
	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);

        try {
			ICollectionListView collectionListView = getCollectionView();
			if (collectionListView == null)
				return;

            if (isCancelledExtended()) return;

			//Actualizamos la lista con los valores cargados
            for (Object currentObject : values) {
                if (currentObject instanceof PublishObject) {
					PublishObject item = (PublishObject) currentObject;
					listAdapter.addItem(item.Item);

					if (item.Item instanceof XonePictureItemProperties) {
						XonePictureItemProperties pictureProperties = (XonePictureItemProperties)item.Item;

						if (!TextUtils.isEmpty(pictureProperties.getIcon())
							&& !lstIcons.contains(pictureProperties.getIcon())
							) {
							lstIcons.add(pictureProperties.getIcon());
							ImageLoadAsyncTask imageLoadAsyncTaskOn =
								new ImageLoadAsyncTask(
									"##OFF##" + pictureProperties.getIcon(),
									Utils.getPathFromAllResources(
										xoneApp.get().getAppName(),
										xoneApp.get().getExecutionPath(),
										pictureProperties.getIcon()
									), (ImageLoadAsyncTask.OnImageLoadedListener) collectionListView, "", "", "", false, false, true, "");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								imageLoadAsyncTaskOn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							else
								imageLoadAsyncTaskOn.execute();
						}

						if (!TextUtils.isEmpty(pictureProperties.getIconTouch())
								&& !lstIcons.contains(pictureProperties.getIconTouch())
								) {
								lstIcons.add(pictureProperties.getIconTouch());
							ImageLoadAsyncTask imageLoadAsyncTaskOn =
								new ImageLoadAsyncTask(
									"##ON##" + pictureProperties.getIconTouch(),
									Utils.getPathFromAllResources(
										xoneApp.get().getAppName(),
										xoneApp.get().getExecutionPath(),
										pictureProperties.getIconTouch()
									), (ImageLoadAsyncTask.OnImageLoadedListener) collectionListView, "", "", "", false, false, true, "");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								imageLoadAsyncTaskOn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							else
								imageLoadAsyncTaskOn.execute();
						}
					}
				}
            }

			// The footer is updated only in append mode.
			if (TextUtils.isEmpty(sRefreshIndex)) collectionListView.updateFooterState(0);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	/**
	 * The early returns still pass through the finally, so the task is disposed here in every
	 * case. The footer state is 1 after an append load and 2 after a refresh.
	 */
	@Override
	protected void onPostExecute(Void aValue) {
		super.onPostExecute(aValue);
        try {
        	if (isCancelledExtended()) return;

			ICollectionListView collectionListView = getCollectionView();
			if (collectionListView == null)
				return;

			collectionListView.setRecordsEof(bRecordsEof);

			collectionListView.setIsListViewRefreshing(false);
			if (TextUtils.isEmpty(sRefreshIndex)) {
				collectionListView.updateFooterState(1);
			} else
				collectionListView.updateFooterState(2);

        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	finishTheTask();
			bIsExecuting = false;
        }
	}

	private void finishTheTask() {
		Utils.DebugLog("XoneAndroidFramework", "LoadDataAsyncTask dispose()...");
        dispose();
	}
	
	/**
	 * Names the thread after the collection, then ANDs the filters: original "x=1" and view filter
	 * "y=2" give "(x=1) AND (y=2)". If either is empty only the other is used, and the finally
	 * restores the original.
	 */
	@Override
	protected Void doInBackground(Boolean... params) {
		if (dataCollection == null)
			Thread.currentThread().setName(TAG);
		else
			Thread.currentThread().setName(TAG + "::" + dataCollection.getName());

		try {
			bIsExecuting = true;

			//###Guardamos el filtro original
			String sOriginalFilter = null;
			final IXoneCollection originalCollection = dataCollection;
			lstIcons.clear();

			try {

				if (dataCollection != null) {
					sCellEvenColor = dataCollection.CollPropertyValue("cell-even-color");
					sCellOddColor = dataCollection.CollPropertyValue("cell-odd-color");

					StringBuilder FilterSql = new StringBuilder();
					sOriginalFilter = dataCollection.getFilter();
					boolean bTieneFiltroOriginal = !TextUtils.isEmpty(sOriginalFilter);

					if (bTieneFiltroOriginal) FilterSql.append("(").append(sOriginalFilter).append(")");

					if (!TextUtils.isEmpty(sFilter)) {
						if (FilterSql.length() > 0) FilterSql.append(" AND ");
						FilterSql.append("(").append(sFilter).append(")");
					}
					dataCollection.setFilter(FilterSql.toString());

					// Clears the collection before loading; the "loadall" property or a new owner
					// selects a full load over browsing.
					if (!isCancelledExtended()) {
						//### DETECTAMOS EL MODO DE CARGA
						//###Borramos la lista...
						dataCollection.Clear();

						if (StringUtils.ParseBoolValue(
								dataCollection.CollPropertyValue("loadall"), false)
								|| checkIfNewContentObject(dataCollection)
								) {
							//### OPCION: CARGAR TODOS LOS DATOS SIMULTÁNEAMENTE
							loadItemsWithLoadAll(dataCollection);
						} else {
							//###OPCION: CARGAR DE POCO EN POCO
							loadItemsWithStartbrowse(dataCollection);
						}
					}

					return null;
				}

				if (dataCollection != null)
					dataCollection.setFilter(null);

				return null;
			} catch (Exception e) {
				// Shows the app's recorded error description when there is one, and the exception
				// message otherwise.
				IXoneApp xoneAppData = xoneApp.getAppData();
				if (xoneAppData != null && xoneAppData.getError() != null
						&& !TextUtils.isEmpty(xoneAppData.getError().getDescription())) {
					xoneApp.get().showMessageBox(-1, "Error", xoneAppData.getError().getDescription(),
							"##DEFAULT##", "##DEFAULT##", 1);
				} else {
					xoneApp.get().showMessageBox(-1, "Error", e.getMessage(),
							"##DEFAULT##", "##DEFAULT##", 1);
				}

				return null;
			} finally {
				//###RESTAURAMOS EL FILTRO ORIGINAL
				if (originalCollection != null)
					originalCollection.setFilter(sOriginalFilter);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Disposes only if doInBackground had started.
	 */
	@Override
	protected void onCancelled(Void aVoid) {
		super.onCancelled(aVoid);
		if (!bIsExecuting) return;

		doOnCancel();
	}

	/**
	 * Reports true once the view has been collected, so the background loops stop.
	 */
	final public boolean isCancelledExtended() {
		//Devolveremos false si no ha sido cancelada ...
		if (getCollectionView() == null)
			return true;
		else
			return isCancelled();
	}

	private void doOnCancel() {
		finishTheTask();
	}

	/**
	 * Drops the collection, filter strings and data holder so a finished or cancelled task keeps
	 * no references to them.
	 */
	public boolean dispose() {
		dataCollection = null;
		sFilter = null;
		sRefreshIndex = null;
		listDataHolderV3 = null;
		bIsExecuting = false;

		return true;
	}

	public boolean isExecuting() {
		return bIsExecuting;
	}
}
