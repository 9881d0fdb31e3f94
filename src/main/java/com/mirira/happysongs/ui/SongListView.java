/*
 * LoadingView that receives song lists, either alone or together with a note string to show
 * alongside them.
 */
package com.mirira.happysongs.ui;

import com.mirira.happysongs.model.SongEntity;
import com.mirira.happysongs.ui.base.LoadingView;

import java.util.List;

public interface SongListView extends LoadingView {
	void showSongs(List<SongEntity> data);
	void showSongsWithNote(List<SongEntity> data, String note);
}
