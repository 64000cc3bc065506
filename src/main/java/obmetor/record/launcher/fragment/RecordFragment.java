/*
 * Lists the saved recordings from MeetingDao, lets the user open, delete or bulk-delete them, and
 * uploads recordings with status "-1" in 1024000-byte chunks for transcription. Two lists are
 * kept: meetings holds every row in the chosen sort order, and displayedMeetings holds what the
 * adapter shows, either all rows or only the unsynced ones. Every 5 seconds RecordHandler asks the
 * server for transcription statuses; OkHttp's reply is passed back through the handler to the UI
 * thread, and changed statuses are written to the database before the list reloads.
 * adapter.checkable marks bulk mode, which stops that polling until the user cancels, deletes or
 * transcribes. The connect button shows the pen's battery level and opens the pen connection or
 * management screen.
 */
package obmetor.record.launcher.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.adapter.RecordingListAdapter;
import obmetor.record.launcher.dialog.DeleteDialog;
import obmetor.record.launcher.dialog.MoreMenuDialog;
import obmetor.record.launcher.dialog.MultipleDeleteDialog;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.base.SyncPenService;
import obmetor.record.launcher.bean.FileUploadBean;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.util.DateUtils;
import obmetor.record.launcher.util.FileUtil;
import obmetor.record.launcher.util.MeetingDao;
import obmetor.record.launcher.util.Md5Util;
import obmetor.record.launcher.util.UploadManager;
import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.launcher.util.ToastUtils;
import obmetor.record.launcher.ui.ConnectBluetoothActivity;
import obmetor.record.launcher.ui.DialogueFileActivity;
import obmetor.record.launcher.ui.TranslateFileActivity;
import obmetor.record.launcher.ui.MainActivity;
import obmetor.record.launcher.ui.PenManagerActivity;
import obmetor.record.launcher.ui.RecordFileActivity;
import obmetor.record.recordpen.R;

/**
 * Serves as its own listener for list clicks, the single and multiple delete dialogs and the sort
 * menu, so each of those callbacks below comes back into this fragment.
 */
public class RecordFragment extends BaseFragment implements View.OnClickListener, RecordingListAdapter.OnItemClickListener, RecordingListAdapter.OnItemLongClickListener, DeleteDialog.OnDeleteConfirmListener, MultipleDeleteDialog.OnMultipleDeleteListener, MoreMenuDialog.MoreMenuListener {

    private RecyclerView recordList;
    private TextView emptyText;
    private RadioButton connectButton;
    // 蓝牙笔控制对象
    private com.torsatec.penblesdk.api.BleAgent penDevice;
    // 数据处理Handler
    private RecordHandler handler;
    // 按钮
    private ImageView menuButton;
    private TextView cancelButton, deleteButton, selectAllButton;
    // 数据
    private ArrayList<MeetingBean> meetings;
    ThreadFactory threadFactory = new ThreadFactoryBuilder()
            .setNameFormat("tnt-demo-opus2pcm-pool-%d").build();
    /**
     * 排序、操作对话框
     */
    private DeleteDialog optionsDialog;
    private MoreMenuDialog sortDialog;
    private String filterText = "";
    private MyApplication app;
    /**
     * 当前的会议
     */
    private MeetingBean currentMeeting=new MeetingBean();
    private int pendingCount = 0;
    /**
     * Rebuilt by collectUnsynced whenever transcribe mode opens; in that mode the adapter's
     * selected positions index this list rather than meetings.
     */
    private ArrayList<MeetingBean> unsyncedMeetings;
    private LinearLayout transferLayout;
    private ImageView loadingIcon;
    private String TAG=getClass().getName();
    /**
     * Read only in showNormalMode, where a true value keeps the empty hint hidden even when there
     * are no meetings.
     */
    private boolean isBusy = false;
    private RecordingListAdapter adapter;
    /**
     * Updated in place with clear/addAll and never reassigned, since this is the list instance
     * given to the adapter in createView.
     */
    private ArrayList<MeetingBean> displayedMeetings = new ArrayList<>();

    /**
     * Keeps only rows whose status is exactly "-1", in the current order of allMeetings;
     * loadMeetings has already replaced a null status with "", so getStatus() is never null here.
     */
    private void collectUnsynced(ArrayList<MeetingBean> allMeetings) {
        unsyncedMeetings = new ArrayList<>();
        for (int i = 0; i < allMeetings.size(); i++) {
            if (allMeetings.get(i).getStatus().equals("-1")) {
                unsyncedMeetings.add(allMeetings.get(i));
            }
        }
    }
//列表页总的转写状态查询
    private void queryTransferStatus() {
        // Refreshes meetings from the database first, so the ids sent are those of the current
        // rows, then posts them and hands the reply to the handler.
        OkHttpClient okHttpClient = new OkHttpClient();
        String url = app.getWebUrl() + "/example_api/transFileList";
        Log.e("aaaaa", url);
        loadMeetings(app.getRecordDir());
        // Rows never uploaded have an empty file id after loadMeetings, so they are left out of
        // the request.
        ArrayList<String> fileIds = new ArrayList<>();
        for (int g = 0; g < meetings.size(); g++) {
            String fileId = meetings.get(g).getFileid();
            if (!fileId.equals("")) {
                fileIds.add(fileId);
            }
        }
        // file_id carries the list's toString form; two ids 12 and 34 are sent as "[12, 34]".
        FormBody formBody = new FormBody.Builder()
                .add("token", app.getWebToken())
                .add("file_id", String.valueOf(fileIds))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // enqueue returns at once and runs the callback on an OkHttp worker thread; a failed
        // request does nothing, and the next poll five seconds later tries again.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                // The body is read on the worker thread and passed as message 1, so all parsing
                // and view changes happen on the handler's thread.
                final String jsonData = response.body().string();
                Log.e("uplpad", jsonData);
                Message message = new Message();
                message.what = 1;
                message.obj = jsonData;
                handler.sendMessage(message);
            }
        });
    }

    //还原列表
    private void showNormalMode() {
        // Leaves bulk mode: clears the selection and the checkable flag, restores the menu and
        // connect buttons and shows every meeting again. The caller restarts polling by sending
        // message 2.
        adapter.checkable = false;
        adapter.selectedPositions.clear();
        adapter.allSelected = false;
        cancelButton.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        // The empty hint appears only when there is nothing to show and isBusy is false.
        if (!isBusy && meetings.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
        menuButton.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.VISIBLE);
        displayedMeetings.clear();
        displayedMeetings.addAll(meetings);
        adapter.notifyDataSetChanged();
    }
//按更新时间降序排序，未编辑("0")的排在最后
    private ArrayList<MeetingBean> sortByEditTime(ArrayList<MeetingBean> meetings) {
        // Sorts by the edit time held as a numeric string, newest first. For edit times "5", "0",
        // "9" the array becomes 5, 0, 9, is sorted to 9, 5, 0, and the result is the "9" meeting,
        // then the "5" meeting, then every "0" meeting. Long.parseLong throws on any non-numeric
        // value, so loadMeetings replaces a null with "0" first.
        long[] editTimes = new long[meetings.size()];

        for (int b = 0; b < meetings.size(); b++) {
            editTimes[b] = Long.parseLong(meetings.get(b).getIsedit());
        }
        // Insertion sort in descending order: each value shifts smaller values one place right
        // until it meets one that is equal or larger, so equal values keep their order.
        for (int h = 1; h < editTimes.length; h++) {
            long temp = editTimes[h];
            int t;
            for (t = h - 1; t >= 0; t--) {
                if (editTimes[t] < temp)
                    editTimes[t + 1] = editTimes[t];
                else break;
            }
            editTimes[t + 1] = temp;
        }
        ArrayList<MeetingBean> newmeetings = new ArrayList<>();
        for (int j = 0; j < editTimes.length; j++) {
            String item = editTimes[j] + "";
            // Each sorted value takes the first meeting not yet taken whose getIsedit() string
            // matches it exactly. "0" entries are skipped here and added by the loop below.
            for (int k = 0; k < meetings.size(); k++) {
                if (meetings.get(k).getIsedit().equals(item) && !item.equals("0") && !newmeetings.contains(meetings.get(k))) {
                    newmeetings.add(meetings.get(k));
                    break;
                }
            }
        }

        // Unedited meetings go last, in the order they came in.
        for (int m = 0; m < meetings.size(); m++) {
            if (meetings.get(m).getIsedit().equals("0")) {
                newmeetings.add(meetings.get(m));
            }
        }
        return newmeetings;
    }

    // 路径由三段组成时去掉最后一段扩展名
    private String stripLastSegment(String path) {
        // Splits on every dot, so "a.b.c" becomes "a.b", while "rec.opus" (two parts) or a path
        // with four or more parts comes back unchanged; a dot in a folder name counts as a part
        // too.
        String[] strings = path.split("\\.");
        String stripped;
        if (strings.length == 3) {
            stripped = strings[0] + "." + strings[1];
        } else {
            stripped = path;
        }
        return stripped;
    }

    //bulk management
    private void showToolbarMode(String status) {
        // Enters bulk mode for either deleting or transcribing; the caller has already filled
        // displayedMeetings and set adapter.checkable.
        cancelButton.setVisibility(View.VISIBLE);
        selectAllButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        // The delete button's text also serves as the mode flag: onClick checks for "删除" to tell
        // delete mode from transcribe mode, so both places must use the same strings.
        if (status.equals("transcribes")) {
            deleteButton.setText("转写");
        } else {
            deleteButton.setText("删除");
        }
        emptyText.setVisibility(View.GONE);
        transferLayout.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
    }


    @Override
    public void onItemSelected(int itemId) {
        // Sort choices save the preference and reload; the two bulk choices stop polling so that a
        // status reload cannot reorder the list while positions are being selected.
        String status = "";
        switch (itemId) {
            case R.id.setup_time:
                UserPrefs.getInstance().setSort(getActivity(), "setup");
                sortDialog.setTimeMode(0);
                reloadMeetings();
                break;

            case R.id.update_time:
                UserPrefs.getInstance().setSort(getActivity(), "update");
                sortDialog.setTimeMode(1);
                reloadMeetings();
                break;

            case R.id.bulk_manger:
                status = "delete";
                // Removes any queued poll; the existing comment in handleMessage covers a reply
                // already in flight.
                handler.removeMessages(2);
                displayedMeetings.clear();
                displayedMeetings.addAll(meetings);
                adapter.checkable = true;
                adapter.notifyDataSetChanged();
                showToolbarMode(status);
                break;

            case R.id.sync_file:
                status = "transcribes";
                handler.removeMessages(2);
                // Transcribe mode shows only the status "-1" rows, and its selected positions
                // later index unsyncedMeetings.
                collectUnsynced(meetings);
                displayedMeetings.clear();
                displayedMeetings.addAll(unsyncedMeetings);
                adapter.checkable = true;
                adapter.notifyDataSetChanged();
                showToolbarMode(status);
                break;
        }
    }

    /**
     * Given to SyncPenService once MainActivity reports the service as bound; each background save
     * reloads the list.
     */
    private SyncPenService.SyncCallback syncListener = new SyncPenService.SyncCallback() {
        @Override
        public void onSaved() {
            Log.e(TAG, "后台同步文件成功");
            // getActivity() is null once the fragment is detached. onSaved may come from the service's
            // thread, so the reload is posted to the UI thread.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadMeetings();
                    }
                });
            }
        }

    };
    @Override
    public void onAttach(Context context) {
        // The host must be MainActivity, or this cast throws ClassCastException. The callback is
        // only set when the activity reports the bound service.
        super.onAttach(context);
        ((MainActivity) getActivity()).setOnServiceBoundListener(new MainActivity.ServiceBoundListener() {
            @Override
            public void onServiceBound(SyncPenService service) {
                service.setCallback(syncListener);
            }
        });
    }
    @Override
    public void onItemClick(View view, int position) {
        // In bulk mode a tap is left to the adapter's selection handling, so no screen is opened.
        if (adapter.checkable) return;
        MeetingBean meeting = adapter.getMeeting(position);
        // A database row whose file is gone shows a toast instead of opening a playback screen.
        if (meeting != null && new File(meeting.getPath()).exists()) {
            // A saved dialogue or translation has its own playback screen.
            Intent intent = new Intent(activity, "dialogue".equals(meeting.getType()) ? DialogueFileActivity.class
                    : "translate".equals(meeting.getType()) ? TranslateFileActivity.class : RecordFileActivity.class);
            intent.putExtra("meetingbean", meeting);
            startActivity(intent);
        } else {
            ToastUtils.showToast(getActivity(),"无法找到该录音文件");
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        if (adapter.checkable) return;
        // The position indexes meetings, which matches what is displayed since long-press is
        // ignored in bulk mode and normal mode shows every meeting.
        optionsDialog.setMeeting(meetings.get(position));
        optionsDialog.setOnDeleteConfirmListener(this);
        optionsDialog.show();
    }
    @Override
    public void onConfirm(MeetingBean meeting) {
        // Deletes the file and then its database row, both by path, and reloads so the list and
        // the database agree.
        optionsDialog.setMeeting(meeting);
        FileUtil.getInstance().deleteFile(meeting.getPath());
        MeetingDao meetingDao = new MeetingDao(getActivity());
        meetingDao.deleteByPath(meeting.getPath());
        meetings = new ArrayList<>();
        reloadMeetings();
    }
    @Override
    public void onMultipleDeleteConfirm() {
        // Positions index meetings because delete mode displays the full list; each selected file
        // and row is removed by path before a single reload.
        for (int m = 0; m < adapter.selectedPositions.size(); m++) {
            MeetingBean meeting = meetings.get(adapter.selectedPositions.get(m));
            FileUtil.getInstance().deleteFile(meeting.getPath());
            MeetingDao meetingDao = new MeetingDao(getActivity());
            meetingDao.deleteByPath(meeting.getPath());
        }
        meetings = new ArrayList<>();
        reloadMeetings();
        showNormalMode();
        // Polling was stopped when bulk mode opened, so it is restarted here.
        handler.sendEmptyMessage(2);

    }
    @Override
    protected View createView() {
        //加载布局
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_record, null);
        // Dialogs, the handler and app must exist before loadMeetings and the click handlers use
        // them.
        optionsDialog = new DeleteDialog(getActivity());
        sortDialog = new MoreMenuDialog(getActivity());
        handler = new RecordHandler(this);
        setHasOptionsMenu(true);
        app = (MyApplication) getActivity().getApplication();
        meetings = new ArrayList<>();
        loadMeetings(app.getRecordDir());
        //页面控件
        menuButton = view.findViewById(R.id.menu_iv);
        menuButton.setOnClickListener(this);
        cancelButton = view.findViewById(R.id.record_cancle);
        cancelButton.setOnClickListener(this);
        recordList = view.findViewById(R.id.fg_record_rv);
        connectButton = view.findViewById(R.id.tv_connect);
        emptyText = view.findViewById(R.id.fg_record_tv);
        deleteButton = view.findViewById(R.id.record_delete);
        deleteButton.setOnClickListener(this);
        selectAllButton = view.findViewById(R.id.record_allelection);
        transferLayout = view.findViewById(R.id.transfer_layout);
        loadingIcon = view.findViewById(R.id.iv_loading);
        selectAllButton.setOnClickListener(this);
        // The connect button shows the pen's battery level from getBatteryLevel() before "%" only when a pen is present
        // and isConnected() is true. Otherwise it keeps its layout text.
        penDevice = com.torsatec.penblesdk.TntAgent.getBleAgent();
        // No agent or a disconnected pen leaves the default text; an exception from the SDK is
        // logged and the button keeps that text. The icon is drawn 50 by 50 pixels.
        if (penDevice != null) {
            try {
                if (penDevice.isConnected()) {
                    int battery = penDevice.getBatteryLevel();
                    connectButton.setTextColor(Color.BLACK);
                    connectButton.setText(battery + "%");
                    Drawable penIcon = getResources().getDrawable(R.mipmap.recordpen);
                    penIcon.setBounds(0, 0, 50, 50);
                    connectButton.setCompoundDrawables(penIcon, null, null, null);
                }
            } catch (Exception e) {
                Log.e("exception", e.getMessage().toString());
            }
        }
        connectButton.setOnClickListener(this);
        recordList.setLayoutManager(new LinearLayoutManager(activity));
        // The message is only queued, so handleMessage runs after this method returns, by which
        // time adapter and the views are assigned.
        handler.sendEmptyMessage(2);
        adapter = new RecordingListAdapter(activity, displayedMeetings);
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);
        recordList.setAdapter(adapter);
        return view;
    }

    //重新加载录音文件并刷新列表
    public void reloadMeetings() {
        // Used after every change to the data: refreshes meetings from the database in the saved
        // order and copies it into the displayed list.
        loadMeetings(app.getRecordDir());
        displayedMeetings.clear();
        displayedMeetings.addAll(meetings);
        adapter.notifyDataSetChanged();
    }

    //排序
    public void showSortDialog() {
        // The listener routes the chosen item back to onItemSelected.
        sortDialog.show();
        sortDialog.setListener(this);
    }

    //定时查询录音转写状态
    private static class RecordHandler extends Handler {
        /**
         * The handler outlives message delivery, so it holds the fragment weakly; once it is
         * collected, messages are ignored.
         */
        private WeakReference<RecordFragment> fragmentRef;
        private RecordFragment fragment;
        /**
         * Set when at least one status differs, so the list reloads at most once per reply.
         */
        private boolean dirty = false;

        public RecordHandler(RecordFragment fragment) {
            this.fragmentRef = new WeakReference<RecordFragment>(fragment);
        }


        private void applyStatuses(HashMap<String, String> stateMap) {
            // For each server id, finds the first meeting with that file id, writes the new status
            // to its database row by path when it differs, and then reloads once if anything
            // changed. Ids that match no meeting are ignored.
            dirty = false;
            Iterator iter = stateMap.entrySet().iterator();
            Log.e("map", "map");
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String id = (String) entry.getKey();
                String status = (String) entry.getValue();
                for (int x = 0; x < fragment.meetings.size(); x++) {
                    MeetingBean meeting = fragment.meetings.get(x);
                    if (meeting.getFileid().equals(id)) {
                        if (!meeting.getStatus().equals(status)) {
                            dirty = true;
                            new MeetingDao(fragment.getActivity()).updateStatus(status, meeting.getPath());
                        }
                        break;
                    }
                }
            }

            if (dirty) fragment.reloadMeetings();
        }


        @Override
        public void handleMessage(Message msg) {
            // The strong reference is refreshed from the weak one on each message before any field
            // of the fragment is touched.
            fragment = fragmentRef.get();
            if (fragment == null) return;

            switch (msg.what) {
                case 1:
                    final String jsonData = (String) msg.obj;
                    try {
                        HashMap<String, String> stateMap = new HashMap<>();
                        // Expects {"data":{"list":[{"id":...,"status":...}]}}; a missing key or
                        // wrong type raises JSONException, which is printed and leaves every
                        // status unchanged.
                        JSONObject dataEntity = new JSONObject(jsonData);
                        JSONObject data = dataEntity.getJSONObject("data");
                        JSONArray resp = data.getJSONArray("list");
                        for (int i = 0; i < resp.length(); i++) {
                            JSONObject fileEntity = resp.getJSONObject(i);
                            String id = fileEntity.getString("id");
                            String status = fileEntity.getString("status");
                            // If an id appears twice, the last status in the list wins.
                            stateMap.put(id, status);
                        }

                        // A reply that was under way when a bulk selection began is dropped, so the
                        // selected positions keep indexing the list shown; the poll after it repeats it.
                        if (!fragment.adapter.checkable) applyStatuses(stateMap);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    Log.e(fragment.TAG, "blefile" + fragment.app.getFtpEnabled());
                    // While a background file transfer is flagged, the loading animation replaces
                    // the empty hint; otherwise the hint reflects whether meetings is empty.
                    if (fragment.app.getFtpEnabled()) {
                        fragment.loadingIcon.setVisibility(View.VISIBLE);
                        fragment.transferLayout.setVisibility(View.VISIBLE);
                        fragment.emptyText.setVisibility(View.GONE);
                        Glide.with(fragment.getActivity()).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.ALL).
                                into(fragment.loadingIcon);
                    } else {
                        fragment.loadingIcon.setVisibility(View.INVISIBLE);
                        fragment.transferLayout.setVisibility(View.GONE);
                        fragment.emptyText.setVisibility(fragment.meetings.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    //每隔5秒钟请求转写状态
                    fragment.queryTransferStatus();
                    // Rescheduled on every pass whether or not the request succeeds.
                    // removeMessages(2) in onPause() and when entering bulk mode stops the loop; cancel,
                    // delete, transcribe and onResume() restart it.
                    sendEmptyMessageDelayed(2, 5000);
                    break;
            }
        }
    }


    public void loadMeetings(String folder) {
        // Each call replaces meetings with a new list from the database, so anything that holds
        // the old list keeps its old contents.
        MeetingDao meetingDao = new MeetingDao(getActivity());
        meetings = meetingDao.queryAll(true);
        for (MeetingBean meeting : meetings) {
            // Dialogue rows are saved without status, file id and edit time.
            meeting.setStatus(meeting.getStatus() == null ? "" : meeting.getStatus());
            meeting.setFileid(meeting.getFileid() == null ? "" : meeting.getFileid());
            meeting.setIsedit(meeting.getIsedit() == null ? "0" : meeting.getIsedit());
        }
        // Only the value "update" sorts by edit time; any other value, including "setup", reverses
        // the query order.
        String sort = UserPrefs.getInstance().getSort(getActivity());
        Log.e("sort", sort);
        if (sort.equals("update")) {
            Log.e("sort", sort);
            meetings = sortByEditTime(meetings);
        } else {
            Collections.reverse(meetings);
        }
    }

    @Override
    public void onStart() {
        // Reload on every call of onStart(), so files synced or edited elsewhere appear without a manual
        // refresh.
        reloadMeetings();
        Log.e("111","1234");
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // The delete and select-all buttons share one click handler, and both branch on the delete
        // button's text set by showToolbarMode.
        switch (v.getId()) {
            //排序
            case R.id.menu_iv:
                showSortDialog();
                break;
            case R.id.tv_connect:
                // Opens the connect screen with type "back" when there is no agent or the pen is
                // not connected, and the pen manager otherwise; any exception is logged instead of
                // crashing.
                try {
                    Intent intent;
                    if (penDevice != null) {
                        if (!penDevice.isConnected()) {
                            intent = new Intent(getActivity(), ConnectBluetoothActivity.class);
                            intent.putExtra("type", "back");
                        } else {
                            intent = new Intent(getActivity(), PenManagerActivity.class);
                        }
                    } else {
                        intent = new Intent(getActivity(), ConnectBluetoothActivity.class);
                        intent.putExtra("type", "back");
                    }

                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("exception", e.getMessage().toString());
                }
                break;
            case R.id.record_cancle:
                // Cancelling bulk mode also restarts the polling stopped when it opened.
                showNormalMode();
                handler.sendEmptyMessage(2);
                break;
            case R.id.record_allelection:
                // Toggles all-or-nothing selection over the list shown in the current mode,
                // refilling displayedMeetings so positions 0 to size-1 match it.
                if (deleteButton.getText().toString().equals("删除")) {
                    displayedMeetings.clear();
                    displayedMeetings.addAll(meetings);
                    adapter.allSelected = !adapter.allSelected;
                    if (adapter.allSelected) {
                        for (int s = 0; s < meetings.size(); s++) {
                            adapter.selectedPositions.add(s);
                        }
                    } else {
                        adapter.selectedPositions.clear();
                    }
                } else {
                    displayedMeetings.clear();
                    displayedMeetings.addAll(unsyncedMeetings);
                    adapter.allSelected = !adapter.allSelected;
                    if (adapter.allSelected) {
                        for (int s = 0; s < unsyncedMeetings.size(); s++) {
                            adapter.selectedPositions.add(s);
                        }
                    } else {
                        adapter.selectedPositions.clear();
                    }
                }
                adapter.notifyDataSetChanged();

                break;
            case R.id.record_delete:
                // Delete mode only opens a confirmation; the actual removal happens in
                // onMultipleDeleteConfirm.
                if (deleteButton.getText().toString().equals("删除")) {
                    Log.e("numm", adapter.selectedPositions.size() + "zz");
                    if (adapter.selectedPositions.size() > 0) {
                        MultipleDeleteDialog deleteDialog = new MultipleDeleteDialog(getActivity());
                        deleteDialog.setOnMultipleDeleteListener(this);
                        deleteDialog.show();
                    } else {
                        Toast.makeText(getActivity(), "请选择删除文件", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (adapter.selectedPositions.size() > 0) {
                        for (int r = 0; r < adapter.selectedPositions.size(); r++) {
                            // Positions index unsyncedMeetings, the list shown in transcribe mode.
                            MeetingBean meeting = unsyncedMeetings.get(adapter.selectedPositions.get(r));
                            Log.e("numm", adapter.selectedPositions.get(r) + ".");
                            MeetingDao meetingDao = new MeetingDao(getActivity());
                            // The status is set to "1" before the upload starts, so the row no
                            // longer counts as unsynced on the next reload.
                            meetingDao.updateStatus("1", meeting.getPath());
                            File file;
                            // Offline recordings upload the file at the path with its last dot
                            // segment removed, as computed by stripLastSegment.
                            if (meeting.getType().equals("offline")) {
                                Log.e("filepath", stripLastSegment(meeting.getPath()));
                                file = new File(stripLastSegment(meeting.getPath()));
                            } else {
                                file = new File(meeting.getPath());
                            }
                            Log.e("numm", "11111111111");
                            UploadManager manager = new UploadManager(getActivity());
                            FileUploadBean bean = new FileUploadBean();
                            // Ceiling division into 1024000-byte chunks: 2500000 bytes gives 2
                            // remainder 452000, so 3 chunks; 2048000 bytes gives exactly 2; an
                            // empty or missing file gives 0.
                            long totalChunks = (file.length() % 1024000 == 0) ? (file.length() / 1024000) : (file.length() / 1024000 + 1);
                            bean.setTotalChunks((int) totalChunks);
                            bean.setFile(file);
                            // The identifier joins the device name with the MD5 of the file's
                            // formatted modification time, so uploads from the same device are
                            // told apart by that time.
                            bean.setIdentifier(app.getDeviceName() + Md5Util.md5(DateUtils.formatTimestamp(file.lastModified())));
                            bean.setFilename(file.getName());
                            bean.setToken(app.getWebToken());
                            bean.setTitle(meeting.getTitle());
                            bean.setFiletype(file.getName().split("\\.")[1] + "/*");
                            bean.setMode(2);
                            bean.setFileid("");
                            Log.e("filename", file.getName());
                            Log.e("filepath", file.getPath());
                            manager.createAudio(bean);
                        }
                        // After queueing every upload, bulk mode closes and polling restarts so
                        // the new statuses are picked up.
                        showNormalMode();
                        Log.e("numm", "33333333333333333333");
                        handler.sendEmptyMessage(2);
                    } else {
                        Toast.makeText(getActivity(), "请选择转写发文件", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the polling onPause stopped (one loop only), unless a bulk action is open.
        handler.removeMessages(2);
        if (!adapter.checkable) {
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onPause() {
        Log.e("finish","结束状态");
        // Stops the five-second poll while the fragment is not in front; a request already sent
        // can still deliver message 1.
        handler.removeMessages(2);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
