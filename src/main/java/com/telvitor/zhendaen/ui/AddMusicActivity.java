/*
 * Lets the user pick songs from the device's music and save the picked ones into the song
 * database. Each time the screen resumes, it reloads the song list through MusicUtil if
 * read-storage permission is held. Without that permission it shows a dialog that either leads to
 * the permission settings or closes the screen. The adapter reports selection changes back through
 * a listener, which keeps the confirm icon and the canAdd flag in step with the marked songs. The
 * confirm click then inserts only the marked songs and finishes.
 */
package com.telvitor.zhendaen.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixreno.ble.scan.LeScanner;
import com.telvitor.zhendaen.R;
import com.telvitor.zhendaen.adapter.AllMusicListAdapter;
import com.telvitor.zhendaen.db.SongDB;
import com.telvitor.zhendaen.entity.Song;
import com.telvitor.zhendaen.util.MusicUtil;

import java.util.ArrayList;
import java.util.List;

public class AddMusicActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIvAddMusic;
    private AllMusicListAdapter mAdapter;
    /**
     * Gates the confirm button. It is set by the selection listener and by select-all, and read
     * only in onClick.
     */
    private boolean canAdd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_music);

        initView();
    }

    private void initView() {
        mIvAddMusic = findViewById(R.id.add_music_iv_ok);
        mIvAddMusic.setOnClickListener(this);

        View selectionAll = findViewById(R.id.add_music_selection_all);
        selectionAll.setOnClickListener(this);

        View tvBack = findViewById(R.id.add_music_tv_back);
        tvBack.setOnClickListener(this);

        ListView listView = findViewById(R.id.list_add_music);
        mAdapter = new AllMusicListAdapter(AddMusicActivity.this);
        mAdapter.setOnSongSelectedListener(new AllMusicListAdapter.OnSongSelectedListener() {
            @Override
            public void selected(boolean isAdd) {
                // 没有选中 再判断 这首歌是否被添加过
                if (isAdd) {
                    mIvAddMusic.setImageResource(R.drawable.ic_add_ok);
                    canAdd = true;
                }else{
                    // On a deselect the flag is cleared first and then the whole list is
                    // rescanned. Deselecting one song therefore still leaves the button enabled
                    // while another song remains marked.
                    mIvAddMusic.setImageResource(R.drawable.ic_add_ok_default);
                    canAdd = false;

                    List<Song> list = mAdapter.getList();
                    for (Song song :
                            list) {
                        if (song.isAdd()) {
                            mIvAddMusic.setImageResource(R.drawable.ic_add_ok);
                            canAdd = true;
                        }
                    }
                }
            }
        });
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs in onResume rather than onCreate, returning from the settings screen
        // rechecks the permission and reloads the list.
        if (isHoldReadStoragePermission()) {
            mAdapter.updateList(MusicUtil.getMusicData(AddMusicActivity.this));
        }else {
            // The dialog cannot be cancelled, so the user must either go to grant the permission
            // or leave the screen.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.music_no_storage_permission)
                    .setPositiveButton(R.string.to_grant_permission, (dialog, which) -> {
                        LeScanner.startAppDetailsActivity(AddMusicActivity.this);
                    })
                    .setNegativeButton(R.string.main_exit_dialog_text_cancel, (dialog, which) -> {
                        finish();
                    }).show();
        }
    }

    private boolean isHoldReadStoragePermission() {
        int i = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Only the PermissionChecker result decides the answer; the ContextCompat result is just
        // written to the log beside it.
        int r = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        Log.e("AddMusicActivity", "i=" + i + ", r=" + r);
        return r == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_music_iv_ok:
                // Marked songs are copied out first, then inserted one by one through a single
                // SongDB that is closed before the screen finishes.
                if (canAdd) {
                    List<Song> list = mAdapter.getList();
                    ArrayList<Song> insertList = new ArrayList<>();
                    for (Song song :
                            list) {
                        if (song.isAdd()) {
                            insertList.add(song);
                        }
                    }

                    SongDB db = new SongDB(AddMusicActivity.this);
                    for (Song song :
                            insertList) {
                        db.insert(song);
                    }
                    db.close();
                    finish();
                }
                break;
            case R.id.add_music_tv_back:
                finish();
                break;
            case R.id.add_music_selection_all:
                // Select-all enables the button directly instead of waiting for the selection
                // listener.
                mAdapter.selectionAll();
                canAdd = true;
                mIvAddMusic.setImageResource(R.drawable.ic_add_ok);
                break;
            default:
                break;
        }
    }
}
