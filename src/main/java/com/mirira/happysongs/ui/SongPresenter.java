/*
 * Decides, for two song lists, whether to download fresh songs or show the ones cached on the
 * device, and hands the result to an attached SongListView. Each load first fetches a version from
 * the server and compares it with the version saved in preferences at the last successful
 * download, then calls the matching fetch method or cached-display method. The home list (category
 * 2846) is cached in MainDataDbHelper under preference key show_app_home_data_ver and is shown
 * with the server's notes. The shop list (2847) is cached in SongCacheDao under shop_list_data_ver
 * and is shown without notes. The loading dialog opened by each load method is closed by
 * onComplete after a fetch, or by the cached-display method.
 */
package com.mirira.happysongs.ui;

import android.util.Log;

import com.guiying.module.common.http.HttpClient;
import com.guiying.module.common.http.JsonUtils;
import com.guiying.module.common.http.ResultListener;
import com.guiying.module.common.utils.AppUtils;
import com.guiying.module.common.utils.ContextUtils;
import com.guiying.module.common.utils.PreferenceHelper;
import com.guiying.module.common.utils.StringUtils;
import com.mirira.happysongs.api.HappySongsApi;
import com.mirira.happysongs.database.MainDataDbHelper;
import com.mirira.happysongs.database.SongCacheDao;
import com.mirira.happysongs.model.ClientVersion;
import com.mirira.happysongs.model.SongEntity;
import com.mirira.happysongs.ui.base.BasePresenter;
import com.mirira.happysongs.ui.base.ResultCallback;

import java.util.List;

public class SongPresenter extends BasePresenter<SongListView> {

	public void loadHomeData() {
		if (!isViewAttached()) {
			return;
		}

		getView().showLoading();

		new HttpClient.Builder()
				.baseUrl(HappySongsApi.BASE_URL)
				.url("ver/"+2846)
				.build()
				.request(new ResultListener() {
					@Override
					public void onSuccess(Object result) {
						handleVersion((String) result);
					}

					// Any parse error leaves list_ver_server at 0 and notes empty, so the branch
					// below then depends only on the stored version, the cache and the category
					// mark.
					public void handleVersion(String message) {
						String notes = "";
						int list_ver = PreferenceHelper.getInstance().getInt("show_app_home_data_ver", 0);
						int list_ver_server = 0;
						try {
							ClientVersion clientVer = JsonUtils.fromJson(AppUtils.extractJson(message), ClientVersion.class);
							list_ver_server = StringUtils.toInt(clientVer.getList_ver());
							notes = clientVer.getNotes();
							Log.e("getMySongVerData","----note------"+notes);
						} catch (Exception e) {
						}

						Log.e("getMySongVerData","----list_ver------"+list_ver);
						Log.e("getMySongVerData","----list_ver_server------"+list_ver_server);
						List<SongEntity> listSong = MainDataDbHelper.getInstance(ContextUtils.getContext()).queryByTypeAndCategory(0, 2846);
						// Refreshes when the server version is newer, when neither side has a
						// version, when the cache is empty, or when getCategoryMark reports 0.
						// Example: stored 3 and server 5 fetches; stored 5 and server 5, with
						// cached rows and a nonzero mark, shows the cache; stored 5 with an
						// unparsable reply (server 0) also shows the cache.
						if ((list_ver_server != 0 && list_ver_server > list_ver)
								|| (list_ver == 0 && list_ver_server == 0)
								|| listSong == null
								|| listSong.size() == 0
								|| AppUtils.getCategoryMark(2846) == 0) {
							//更新数据库等本地数据
							Log.e("getMySongVerData", "----if------");
							// The server version is passed on so that it is saved only after the
							// download succeeds.
							fetchHomeSongs(notes, list_ver_server);
						} else {
							//读取本地数据库
							Log.e("getMySongVerData", "----else------");
							showCachedSongs(notes);
						}
					}

					// Both error paths fall back to the cached list with empty notes instead of
					// downloading.
					@Override
					public void onError(int statusCode, String content) {
						Log.e("getMySongVerData","----onError------");
						showCachedSongs("");
					}

					@Override
					public void onFailure(String message) {
						Log.e("getMySongVerData","----onFailure------");
						showCachedSongs("");
					}
				});
	}

	/**
	 * Downloads category 2846; the notes and version from the version check are kept in final
	 * parameters for use inside the callback.
	 */
	public void fetchHomeSongs(final String notes,final int ver) {
		if (!isViewAttached()) {
			return;
		}

		HappySongsApi.getSongList(2846, new ResultCallback<List<SongEntity>>() {
			@Override
			public void onSuccess(List<SongEntity> data) {
				// The view may have been detached while the request ran, and in that case nothing
				// is saved or shown.
				if (isViewAttached()) {
					PreferenceHelper.getInstance().putInt("show_app_home_data_ver", ver);
					//服务器有新数据
					AppUtils.markCategory(2846);
                    // Old rows for the category are deleted before the new list is inserted, so
                    // the cache holds only the latest download.
                    MainDataDbHelper.getInstance(ContextUtils.getContext()).deleteByTypeAndCategory(0, 2846);
                    MainDataDbHelper.getInstance(ContextUtils.getContext()).insertAll(data);
					getView().showSongsWithNote(data,notes);
				}
			}

			// A failed download still shows whatever the cache holds; the server message appears
			// only when the cache is empty.
			@Override
			public void onFailure(String message) {
				if (isViewAttached()) {
					//加载原始数据
                    List<SongEntity> dataDbList = MainDataDbHelper.getInstance(ContextUtils.getContext()).queryByTypeAndCategory(0, 2846);
					if (dataDbList != null && dataDbList.size()>0){
						getView().showSongsWithNote(dataDbList,notes);
					}else {
                        getView().showToast(message);
                    }

				}
			}

			@Override
			public void onLoadError() {
				if (isViewAttached()) {
					getView().showLoadError();
				}
			}

			// Closes the dialog that loadHomeData opened.
			@Override
			public void onComplete() {
				if (isViewAttached()) {
					getView().hideLoading();
				}
			}
		});
	}

    /**
     * Reads the home cache when the version check fails or finds nothing newer; unlike the fetch
     * path, it closes the loading dialog itself.
     */
    public void showCachedSongs(final String notes) {
        if (isViewAttached()) {
            List<SongEntity> dataDbList = MainDataDbHelper.getInstance(ContextUtils.getContext()).queryByTypeAndCategory(0, 2846);
            if (dataDbList != null && dataDbList.size()>0){
                getView().showSongsWithNote(dataDbList,notes);
            }else {
                getView().showToast("没有相关信息...");
            }
            getView().hideLoading();
        }
    }

	/**
	 * Runs the same version check as loadHomeData, but for category 2847, with no notes and
	 * without the category-mark condition.
	 */
	public void loadShopData() {
		if (!isViewAttached()) {
			return;
		}

		getView().showLoading();

		Log.e("getShopSongVerData","----888------");
		new HttpClient.Builder()
				.baseUrl(HappySongsApi.BASE_URL)
				.url("ver/"+2847)
				.build()
				.request(new ResultListener() {
					@Override
					public void onSuccess(Object result) {
						handleVersion((String) result);
					}

					public void handleVersion(String message) {
						int list_ver = PreferenceHelper.getInstance().getInt("shop_list_data_ver", 0);
						int list_ver_server = 0;
						try {
							ClientVersion clientVer = JsonUtils.fromJson(AppUtils.extractJson(message), ClientVersion.class);

							list_ver_server = StringUtils.toInt(clientVer.getList_ver());
						} catch (Exception e) {
						}

						Log.e("getShopSongVerData","----list_ver------"+list_ver);
						Log.e("getShopSongVerData","----list_ver_server------"+list_ver_server);
						// Only SongCacheDao rows of type 0 count as the shop cache.
						List<SongEntity> listSong = SongCacheDao.getInstance(ContextUtils.getContext()).queryByType(0);
						if ((list_ver_server!=0&&list_ver_server>list_ver)
								||(list_ver==0&&list_ver_server==0)
								||listSong==null||listSong.size()==0) {
							Log.e("getShopSongVerData","----if------");
							fetchShopSongs(list_ver_server);
						}else {
							Log.e("getShopSongVerData","----else------");
							showCachedShopSongs();
						}
					}
					@Override
					public void onError(int statusCode, String content) {
						Log.e("getShopSongVerData","----onError------");
						showCachedShopSongs();
					}

					@Override
					public void onFailure(String message) {
						Log.e("getShopSongVerData","----onFailure------");
						showCachedShopSongs();
					}
				});
	}

	public void showCachedShopSongs() {
		if (isViewAttached()) {
			List<SongEntity> dataDbList = SongCacheDao.getInstance(ContextUtils.getContext()).queryByType(0);
			if (dataDbList != null && dataDbList.size()>0){
				getView().showSongs(dataDbList);
			}else {
				getView().showToast("没有相关信息...");
			}
			getView().hideLoading();
		}
	}

	/**
	 * Shop counterpart of fetchHomeSongs: it saves ver under shop_list_data_ver and replaces every
	 * type-0 row in SongCacheDao.
	 */
	public void fetchShopSongs(final int ver) {
		if (!isViewAttached()) {
			return;
		}
		HappySongsApi.getSongList(2847, new ResultCallback<List<SongEntity>>() {
			@Override
			public void onSuccess(List<SongEntity> data) {
				if (isViewAttached()) {
					PreferenceHelper.getInstance().putInt("shop_list_data_ver", ver);
					//服务器有新数据
					AppUtils.markCategory(2847);
					SongCacheDao.getInstance(ContextUtils.getContext()).deleteByType(0);
					SongCacheDao.getInstance(ContextUtils.getContext()).insertAll(data);
					getView().showSongs(data);
				}
			}

			@Override
			public void onFailure(String message) {
				if (isViewAttached()) {
					//加载原始数据
					List<SongEntity> dataDbList = SongCacheDao.getInstance(ContextUtils.getContext()).queryByType(0);
					if (dataDbList != null && dataDbList.size()>0){
						getView().showSongs(dataDbList);
					}else {
						getView().showToast(message);
					}

				}
			}

			@Override
			public void onLoadError() {
				if (isViewAttached()) {
					getView().showLoadError();
				}
			}

			@Override
			public void onComplete() {
				if (isViewAttached()) {
					getView().hideLoading();
				}
			}
		});
	}
}
