/*
 * Shows one recording's transcript and plays its audio, with an FFT-driven wave view. The meeting
 * bean from the intent is parsed into two index-aligned lists: audioSections holds the timing and
 * recordFiles holds the rows the adapter shows. Network replies and timed work all pass through
 * PlaybackHandler by message code. Code 3 ticks every 500 ms to move the highlight with playback,
 * 6 polls the server every 5 s while the status is "0", "1" or "6", 7 applies the returned
 * statuses, and 5 stores a fetched speech result. Each status change is written through
 * MeetingDao, keyed by the meeting's path.
 */
package obmetor.record.launcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chrischen.waveview.WaveView;
import com.google.gson.Gson;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.adapter.RecordFileAdapter;
import obmetor.record.launcher.dialog.TypefaceDialog;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.AudiosectionBean;
import obmetor.record.launcher.bean.FileUploadBean;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.bean.RecordFileBean;
import obmetor.record.launcher.asr.AudioPlayer;
import obmetor.record.launcher.util.MeetingDao;
import obmetor.record.launcher.util.Md5Util;
import obmetor.record.launcher.util.UploadManager;
import obmetor.record.recordpen.R;

//录音文件转写详情
public class RecordFileActivity extends Activity implements View.OnClickListener, RecordFileAdapter.OnItemClickListener, TypefaceDialog.TypefaceListener, AudioPlayer.PlayListener {
	/**
	 * Formats to the second; used both for the upload identifier and for the timestamp written as
	 * isedit once a result is stored.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private ImageView changeTitleButton;
	/**
	 * Start of the tapped section in seconds; kept as a field because the delayed restart thread
	 * in onContentClick reads it.
	 */
	private float playStartTime;
	/**
	 * Builds one unhighlighted row per section, copying only its text, so row i matches section i;
	 * an empty input gives an empty list.
	 */
	private ArrayList<RecordFileBean> createRecordFiles(ArrayList<AudiosectionBean> audioSections) {
		ArrayList<RecordFileBean> list = new ArrayList<>();
		for (int i = 0; i < audioSections.size(); i++) {
			RecordFileBean recordFileBean = new RecordFileBean();
			recordFileBean.setTxt(audioSections.get(i).getTxt());
			recordFileBean.setReading(false);
			list.add(recordFileBean);
		}
		return list;
	}

	private TypefaceDialog fontDialog;
	private SharedPreferences prefs;
	private WaveView waveView;
	/**
	 * Stores the size as a string under "size" in the package-named preferences; commit writes
	 * synchronously before onSelect asks the adapter to rebind.
	 */
	private void saveFontSize(float f) {
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("size", f + "");
		editor.commit();

	}

	/**
	 * Leaves at most one row flagged as reading; a position outside the list clears every flag.
	 * Callers set currentIndex to the same position first, so the scroll lands on the highlighted
	 * row.
	 */
	private void highlightSection(int position) {
		Log.e("position", position + "..");
		for (int i = 0; i < recordFiles.size(); i++) {
			if (i == position) {
				recordFiles.get(i).setReading(true);
			} else {
				recordFiles.get(i).setReading(false);

			}
		}
		adapter.notifyDataSetChanged();
		recyclerView.scrollToPosition(currentIndex);
	}

	private MyApplication app;
	private TextView statusText;
	private ImageView loadingView;
	private LinearLayout transcribeLayout;
	private Button transcribeButton;
	private ImageView typefaceButton;
	private ImageView backButton;
	private RecyclerView recyclerView;
	private PlaybackHandler handler;
	private AudioPlayer player;
	private MeetingBean meeting;
	private ImageView shareButton;
	private boolean playing = false;
	private ImageView playButton;
	private StringBuilder textBuilder;
	private ArrayList<AudiosectionBean> audioSections;
	private ArrayList<RecordFileBean> recordFiles = new ArrayList<>();
	/**
	 * Index into both audioSections and recordFiles of the section being played; the tick only
	 * advances it and stops at the last section.
	 */
	private int currentIndex = 0;
	private TextView titleText;
	private RecordFileAdapter adapter;

	/**
	 * Posts the file id with type "2"; OkHttp calls back on a worker thread, so the body is handed
	 * to the handler as message 5. On failure nothing is sent and the screen keeps its current
	 * state.
	 */
	private void requestSpeechResult(MeetingBean meetingBean) {
		OkHttpClient client = new OkHttpClient();
		String url = app.getWebUrl() + "/huisheng_api/speechResult";
		Log.e("aaaaa", url);
		FormBody body = new FormBody.Builder()
				.add("fileid", meetingBean.getFileid())
				.add("type", "2")
				.build();

		client.newCall(new Request.Builder()
				.url(url)
				.post(body)
				.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
				// The body can be read only once, so it is read here and passed on as a String.
				String data = response.body().string();
				Log.e("aaaadd", data.toString() + "...");
				Message msg = new Message();
				msg.what = 5;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Drops the last extension only when the name splits into exactly three dot-separated parts,
	 * for example "rec.wav.x" becomes "rec.wav"; "rec.wav" and "a.b.c.d" come back unchanged.
	 */
	private String stripLastExtension(String fullName) {
		String[] split = fullName.split("\\.");
		if (split.length == 3) {
			return split[0] + "." + split[1];
		} else {
			return fullName;
		}
	}

	private static long lastClickTime;

	/**
	 * Returns true when under 500 ms have passed since the previous call, and every call resets
	 * the stamp. Taps at 1000 ms and 1300 ms make the second return true. The field is static, so
	 * all instances share it.
	 */
	public static boolean isDoubleClick() {
		long time = System.currentTimeMillis();
		boolean doubleClick = time - lastClickTime < 500;
		lastClickTime = time;
		return doubleClick;
	}

	/**
	 * Sends a request only for statuses "0", "1" and "6"; for any other status it returns, and the
	 * poll in message 6 still reschedules itself.
	 */
	private void requestTransFileList() {
		OkHttpClient client = new OkHttpClient();
		String url = app.getWebUrl() + "/huisheng_api/transFileList";
		Log.e("aaaaa", url);
		ArrayList<String> list = new ArrayList<>();
		if (meeting.getStatus().equals("0") || meeting.getStatus().equals("1") || meeting.getStatus().equals("6")) {
			if (TextUtils.isEmpty(meeting.getFileid())) {
				// A file id given by createAudio's reply is stored by UploadManager, not in this bean.
				for (MeetingBean row : new MeetingDao(this).queryAll(false)) {
					if (row.getPath().equals(meeting.getPath())) {
						meeting.setFileid(row.getFileid());
					}
				}
			}
			list.add(meeting.getFileid());
		} else {
			return;
		}

		// file_id is the list's toString form, so a file id of 42 is sent as "[42]".
		FormBody body = new FormBody.Builder()
				.add("token", app.getWebToken())
				.add("file_id", String.valueOf(list))
				.build();
		client.newCall(new Request.Builder()
				.url(url)
				.post(body)
				.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
				String data = response.body().string();
				Log.e("uplpad", data);
				Message msg = new Message();
				msg.what = 7;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Runs after setContentView and after onCreate has set waveView, because the visualizer setup
	 * below writes to waveView.
	 */
	private void initViews() {
		app = (MyApplication) getApplication();
		statusText = findViewById(R.id.tv_transcribesstataus);
		loadingView = findViewById(R.id.iv_loading);
		transcribeLayout = findViewById(R.id.ll_starttranscribes);
		transcribeButton = findViewById(R.id.btn_starttranscribes);
		transcribeButton.setOnClickListener(this);
		typefaceButton = findViewById(R.id.iv_typeface);
		shareButton = findViewById(R.id.iv_share);
		typefaceButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		backButton = findViewById(R.id.translate_back);
		backButton.setOnClickListener(this);
		changeTitleButton = findViewById(R.id.changetitle);
		changeTitleButton.setOnClickListener(this);

		//初始化RecyclerView
		recyclerView = findViewById(R.id.recordfile_rv);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new RecordFileAdapter(this, recordFiles);
		adapter.setOnItemClickListener(this);
		recyclerView.setAdapter(adapter);

		//播放类
		handler = new PlaybackHandler(this);
		player = new AudioPlayer(this);
		player.setListener(this);
		textBuilder = new StringBuilder();


		titleText = findViewById(R.id.file_title);
//显示文本内容
		Intent intentMeeting = getIntent();
		meeting = (MeetingBean) intentMeeting.getSerializableExtra("meetingbean");

		if (meeting != null) {
			Log.e("qqw", "aa" + meeting.getFileid() + meeting.getIsedit());
			updateStatusView();
			titleText.setText(meeting.getTitle());
			// Status "2" is skipped here because updateStatusView has just loaded or requested
			// those sections; loading them again would append duplicate rows.
			if (!meeting.getStatus().equals("2")) {
				try {
					loadSections();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			//可视化
			player.setMeeting(meeting);
			audioTrack = player.getTrack();
			// The Visualizer attaches to the audio session of the player's track, so it depends on
			// setMeeting having prepared that track. The capture size is the largest the range
			// allows.
			visualizer = new Visualizer(audioTrack.getAudioSessionId());
			visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			waveView.putValue(100);
		// Captures at half the maximum rate, with both waveform and FFT callbacks turned on; only
		// the FFT callback feeds the view.
		visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {

			}

			@Override
			public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
				// Finds the smallest byte, never above 0, so the value sent is bytes[0] raised by
				// that amount: with bytes[0] 10 and a minimum of -40 it sends 50.
				byte min = 0;
				for (int j = 0; j < bytes.length; j++) {

					if (bytes[j] < min) {
						min = bytes[j];
					}
				}
				waveView.putValue(bytes[0] - min);
				System.out.println(bytes[0] - min);
				System.out.println(min);

			}
		}, Visualizer.getMaxCaptureRate() / 2, true, true);
		}

	}

	/**
	 * Parses the stored JSON array, whose items need the keys txt, starttime, endtime and speaker.
	 * A missing key throws and keeps the items parsed so far. Rows are appended to recordFiles
	 * without clearing it, so callers that reload clear it first.
	 */
	private void loadSections() throws JSONException {
		audioSections = new ArrayList<>();
		String textJson = meeting.getChinesetext();
		Log.e("chtext", textJson);
		JSONArray array = new JSONArray(textJson);

		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject2 = (JSONObject) array.get(i);
			AudiosectionBean audiosectionBean = new AudiosectionBean();
			String txt = jsonObject2.getString("txt");
			String starttime = jsonObject2.getString("starttime");
			String endtime = jsonObject2.getString("endtime");
			String speaker = jsonObject2.getString("speaker");
			String replace = txt.replace("\\s", "").replace("\n", "").trim();
			// Sections whose text trims to nothing are left out of both lists together, keeping
			// their indexes aligned.
			if (!TextUtils.isEmpty(replace)) {
				audiosectionBean.setTxt(replace);
				audiosectionBean.setStarttime(starttime);
				audiosectionBean.setEndtime(endtime);
				audiosectionBean.setSpeaker(speaker);
				audioSections.add(audiosectionBean);
				RecordFileBean recordFileBean = new RecordFileBean();
				recordFileBean.setTxt(replace);
				recordFileBean.setReading(false);
				recordFiles.add(recordFileBean);
			}

		}
		adapter.notifyDataSetChanged();
	}

	//根据状态callback分别显示不同的界面
	private void updateStatusView() {
		// Each status sets the transcribe panel, button and status text; any status not listed
		// leaves the views as they are.
		String status = meeting.getStatus();
		switch (status) {
			case "0": {
				transcribeButton.setVisibility(View.GONE);
				transcribeLayout.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				statusText.setText("等待转写中");
				break;
			}
			case "1": {
				transcribeLayout.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				statusText.setText("正在转写中");
				transcribeButton.setVisibility(View.GONE);
				Glide.with(this).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(loadingView);
				loadingView.setVisibility(View.VISIBLE);
				break;
			}
			case "2": {
				transcribeLayout.setVisibility(View.GONE);
				String isedit = meeting.getIsedit();
				// isedit "0" means no result is stored yet, so one is fetched. Message 5 later
				// writes a timestamp there, so later openings load the stored text.
				if (isedit.equals("0")) {
					requestSpeechResult(meeting);
				} else {
					try {
						loadSections();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case "3":
				transcribeLayout.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				statusText.setText("文件错误");
				break;
			case "5":
				transcribeLayout.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.GONE);
				// Offline meetings get no transcribe button; other meetings get the button
				// labelled for non-realtime transcription, with an empty status line.
				if (meeting.getType().equals("offline")) {
					statusText.setVisibility(View.GONE);
					transcribeButton.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
				} else {
					transcribeButton.setText("非实时转写");
					transcribeButton.setVisibility(View.VISIBLE);
					transcribeLayout.setVisibility(View.VISIBLE);
					transcribeButton.setVisibility(View.VISIBLE);
					statusText.setVisibility(View.VISIBLE);
					statusText.setText("");
				}
				break;
			case "6":
				transcribeButton.setVisibility(View.GONE);
				transcribeLayout.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				statusText.setText("上传中");
				break;
			case "-1":
				transcribeLayout.setVisibility(View.VISIBLE);
				transcribeButton.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				statusText.setText("未转写");
				break;
		}

	}

	/**
	 * Holds the activity weakly so queued delayed ticks and polls do not keep a finished screen
	 * alive. It is created in onCreate, so its messages run on the main thread. The activity field
	 * is refreshed on each message and then read by updateStatuses.
	 */
	private static class PlaybackHandler extends Handler {
		private float endTime;

		private boolean hasChanged = false;
		private RecordFileActivity activity;
		private WeakReference<RecordFileActivity> activityRef;

		public PlaybackHandler(RecordFileActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
//开始播放
				case 0:
					activity.playButton.setImageResource(R.mipmap.file_suspend);
					break;
//暂停
				case 1:
					activity.playing = false; // so that the next tap on play starts again
					activity.player.pause();
					activity.visualizer.setEnabled(false);

					activity.playButton.setImageResource(R.mipmap.file_play);
					// The highlight tick stops along with playback.
					activity.handler.removeMessages(3);

					break;
//发送yanshi信息
				case 3:
					// Queues the next tick before the work, so the tick repeats until message 3 is
					// removed. With endtime "12.5", second 12 keeps the section and second 13
					// moves to the next.
					activity.handler.sendEmptyMessageDelayed(3, 500);
					String endtimeStr = activity.audioSections.get(activity.currentIndex).getEndtime();

					int currentSecond = activity.player.getCurrentSecond();
					Log.e("endtime", endtimeStr + "." + currentSecond);
					endTime = Float.parseFloat(endtimeStr);
					if (currentSecond >= endTime) {
						// At the last section the index stays, and that row is highlighted again
						// on each later tick.
						if (activity.currentIndex < activity.audioSections.size() - 1) {
							activity.currentIndex++;
						}
						activity.highlightSection(activity.currentIndex);
						Log.e("endtime__", endtimeStr + "." + currentSecond);

					}
					break;


//转写结果
				case 5:
					try {
						// A fetched result ends the status polling.
						activity.handler.removeMessages(6);
						String data = (String) msg.obj;
						JSONObject jsonObject = new JSONObject(data);
						JSONObject dataObj = jsonObject.getJSONObject("data");
						int status = dataObj.getInt("status");
						Log.e("aaaadd", status + "");
						// Any other status value leaves the lists and the stored data unchanged.
						if (status == 1) {
							activity.audioSections = new ArrayList<>();

							JSONArray array = dataObj.getJSONObject("result").getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject2 = (JSONObject) array.get(i);
								AudiosectionBean audiosectionBean = new AudiosectionBean();
								String txt = jsonObject2.getString("txt");
								String starttime = jsonObject2.getString("startTime");
								String endtime = jsonObject2.getString("endTime");
								String speaker = jsonObject2.getString("speaker");
								audiosectionBean.setTxt(txt);
								audiosectionBean.setStarttime(starttime);
								audiosectionBean.setEndtime(endtime);
								audiosectionBean.setSpeaker(speaker);
								activity.audioSections.add(audiosectionBean);
							}
							// Saves the parsed sections as the meeting's text, sets status "2" and
							// stamps isedit, all keyed by path, so the next opening loads them
							// locally.
							Gson gson = new Gson();
							MeetingDao meetingDao = new MeetingDao(activity);
							String chinesetext = gson.toJson(activity.audioSections);
							activity.meeting.setChinesetext(chinesetext);
							Log.e("ch", chinesetext);
							meetingDao.updateChineseText(activity.meeting);
							meetingDao.updateStatus("2", activity.meeting.getPath());
							meetingDao.updateIsEdit(activity.dateFormat.format(new Date()), activity.meeting.getPath());
							activity.statusText.setVisibility(View.GONE);
							activity.transcribeButton.setVisibility(View.INVISIBLE);
							activity.loadingView.setVisibility(View.GONE);
							// Rows are rebuilt from the new sections so the two lists stay
							// aligned.
							activity.recordFiles.clear();
							activity.recordFiles.addAll(activity.createRecordFiles(activity.audioSections));
							activity.adapter.notifyDataSetChanged();

						}
					} catch (JSONException e) {
						Log.e("aaaad", e.getMessage());
						e.printStackTrace();
					}


					break;
//轮询转写状态
				case 6:
					// Sends the status request, whose reply comes back as message 7, then queues
					// the next poll 5 s later. Polling stops only when message 6 is removed, in
					// onStop or by message 5.
					activity.requestTransFileList();
					activity.handler.sendEmptyMessageDelayed(6, 5000);
					break;
				case 7:
					String dataStr = (String) msg.obj;
					try {
						// Maps each returned id to its status; a repeated id keeps the last
						// status.
						HashMap<String, String> map = new HashMap<>();
						JSONObject jsonObject = new JSONObject(dataStr);
						JSONObject jsondata = jsonObject.getJSONObject("data");
						JSONArray array = jsondata.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject2 = array.getJSONObject(i);
							map.put(jsonObject2.getString("id"), jsonObject2.getString("status"));
						}
						updateStatuses(map);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
			}
		}

		/**
		 * Only the entry whose id matches the meeting's file id counts. A new status is saved and
		 * redrawn. For example, "1" changing to "2" with isedit "0" makes updateStatusView request
		 * the result, which returns as message 5.
		 */
		private void updateStatuses(HashMap<String, String> hashMap) {
			hasChanged = false;
			Iterator<Map.Entry<String, String>> keyIterator = hashMap.entrySet().iterator();
			while (keyIterator.hasNext()) {
				Map.Entry<String, String> next = keyIterator.next();
				String key = next.getKey();
				String status = next.getValue();
				if (activity.meeting.getFileid().equals(key)) {
					if (!activity.meeting.getStatus().equals(status)) {
						Log.e("uplpad", activity.meeting.getStatus() + "...");
						hasChanged = true;
						activity.meeting.setStatus(status);
						MeetingDao meetingDao = new MeetingDao(activity);
						meetingDao.updateStatus(status, activity.meeting.getPath());
					}
					break;
				}
			}
			if (hasChanged) {
				Log.e("uplpad", "更新ui");
				activity.updateStatusView();

			}
		}
	}

	/**
	 * waveView is set before initViews because the visualizer setup there uses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordfile);
		waveView = findViewById(R.id.waveView);

		initViews();
		playButton = findViewById(R.id.item_play_iv);
		playButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Releases the player and turns off its visualizer.
		player.release();
		visualizer.setEnabled(false);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// A poll still running (the screen went off at onStop) goes on; a second one is not started.
		if ((meeting.getStatus().equals("0") || meeting.getStatus().equals("1") || meeting.getStatus().equals("6")) && !handler.hasMessages(6)) {
			handler.sendEmptyMessage(6);

		}
		// The icon always shows play on resume, whatever the playing flag holds.
		playButton.setImageResource(R.mipmap.file_play);
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Stops playback, the tick and the polling only if the screen is still on, that is, when
		// another screen covers this one; a stop caused by the screen turning off leaves them
		// running.
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm.isScreenOn()) {
			player.pause();
			playing = false;
			handler.removeMessages(3);
			handler.removeMessages(6);
		}

		super.onStop();
	}

	private FileOutputStream outputStream;

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.translate_back:
				onBackPressed();
				break;
			//分享文本
			case R.id.iv_share:
				// Starts with an 8-space indent. Once the running length reaches 100, any section
				// that starts or ends with "。" gets a line break and indent. The count is never
				// reset, so this applies to every later section: rows of 60 and 50 characters
				// reach 110 on the second.
				StringBuilder txtBuilder = new StringBuilder();
				txtBuilder.append("        ");

				int length = 0;
				for (int i = 0; i < recordFiles.size(); i++) {
					String txt = recordFiles.get(i).getTxt();
					length += txt.length();
					if (length >= 100) {
						if (txt.startsWith("。")) {
							txt = "。" + "\r\n        " + txt.substring(1);
						} else if (txt.endsWith("。")) {
							txt = txt + "\r\n        ";
						}
					}
					txtBuilder.append(txt);

					Log.e("txttt", recordFiles.get(i).getTxt());
				}
				try {
					// Named after the meeting time. An existing file is deleted first, so the
					// append-mode stream writes only the new text.
					File file = new File(app.getRecordDir() + meeting.getTime() + "_" + ".txt");

					if (file.exists()) {
						file.delete();
						file = new File(app.getRecordDir() + meeting.getTime() + "_" + ".txt");
					}
					outputStream = new FileOutputStream(file, true);
					byte[] bytes = txtBuilder.toString().getBytes();
					outputStream.write(bytes);
					outputStream.close();
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					Uri uri;
					if (getApplicationInfo().targetSdkVersion >= 24 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(this, "obmetor.record.recordpen", file);
					} else {
						uri = Uri.fromFile(file);
					}
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(intent, "分享文本"));

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			//修改字体
			case R.id.iv_typeface:
				fontDialog = new TypefaceDialog(this, this);
				fontDialog.getWindow().setGravity(Gravity.BOTTOM);
				fontDialog.setListener(this);
				fontDialog.show();
				break;
			//上传文件并开始转写
			case R.id.btn_starttranscribes:
				File file;
				// For offline meetings the stored path goes through stripLastExtension first.
				if (meeting.getType().equals("offline")) {
					file = new File(stripLastExtension(meeting.getPath()));
				} else {
					file = new File(meeting.getPath());
				}
				UploadManager manager = new UploadManager(this);
				FileUploadBean info = new FileUploadBean();
				long fileLength = file.length();
				// Rounds up to whole chunks of 1,024,000 bytes: 2,500,000 bytes gives 3, 2,048,000
				// gives 2, and an empty file gives 0.
				long chunks = fileLength % 1024000 == 0 ? (fileLength / 1024000) : (fileLength / 1024000 + 1);
				info.setTotalChunks((int) chunks);
				info.setFile(file);
				// The identifier joins the device name with an MD5 of the current time to the
				// second.
				String md5 = Md5Util.md5(dateFormat.format(System.currentTimeMillis()));
				info.setIdentifier(app.getDeviceName() + md5);
				info.setFilename(file.getName());
				info.setToken(app.getWebToken());
				info.setTitle(meeting.getTitle());
				info.setFiletype(file.getName().split("\\.")[1] + "/*");
				info.setMode(2);
				info.setFileid(meeting.getFileid());
				manager.createAudio(info);
				// Transcribing from here on, as after the list's upload, so that polling follows it.
				meeting.setStatus("1");
				new MeetingDao(this).updateStatus("1", meeting.getPath());
				updateStatusView();
				transcribeButton.setVisibility(View.GONE);
				handler.sendEmptyMessage(6);
				break;
			case R.id.item_play_iv:
				// Pausing also stops the visualizer; the tick is left queued.
				if (playing) {
					playing = false;
					player.pause();
					visualizer.setEnabled(false);
					playButton.setImageResource(R.mipmap.file_play);
				} else {
					startPlayback();
					visualizer.setEnabled(true);
				}
				break;
			case R.id.changetitle:
				Intent intent = new Intent(this, EditActivity.class);
				intent.putExtra("meetingbean", meeting);
				// "-1" marks a title edit; section edits pass the index. Both wait for request code
				// 100.
				intent.putExtra("position", "-1");
				startActivityForResult(intent, 100);
				break;

		}
	}

	/**
	 * Each start runs the player on a new thread. The tick is queued only if sections exist and no
	 * tick is already pending.
	 */
	private void startPlayback() {
		playing = true;
		Thread thread = new Thread(player);
		thread.start();
		// The highlight follows the playback from here too, not only from a sentence tap.
		if (audioSections != null && !audioSections.isEmpty() && !handler.hasMessages(3)) {
			handler.sendEmptyMessage(3);
		}
		playButton.setImageResource(R.mipmap.file_suspend);
	}

	@Override
	public void onPlayStart() {
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onContentClick(View view, int position) {
		if (!isDoubleClick()) {
			currentIndex = position;

			String starttime = audioSections.get(position).getStarttime();
			Log.e("starttime", starttime);

			playStartTime = Float.parseFloat(starttime);

			//判断当前是否在播放，如果是，先停止播放，然后从所选位置处开始。
			if (playing) {
				Log.e("isplay", playing + "/");
				player.pause();
				visualizer.setEnabled(false);
				// When already playing, the player is paused and then seeked and restarted 100 ms
				// later on a worker thread, so the sleep does not block the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
							Thread thread = new Thread(player);

							float progress = playStartTime / player.getTotalSeconds();
							int totalSeconds = player.getTotalSeconds();
							int percent = (int) (progress * 100);
							Log.e("starttime", progress + "/" + totalSeconds + "/" + percent);
							player.seekPercent(percent);
							thread.start();
							if (!handler.hasMessages(3)) {
								handler.sendEmptyMessage(3);
							}
							visualizer.setEnabled(true);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				Log.e("isplay", playing + "/");

				Thread thread = new Thread(player);
				float progress = playStartTime / player.getTotalSeconds();
				int totalSeconds = player.getTotalSeconds();
				int percent = (int) (progress * 100);
				Log.e("starttime", progress + "/" + totalSeconds + "/" + percent);
				player.seekPercent(percent);
				thread.start();
				if (!handler.hasMessages(3)) {
					handler.sendEmptyMessage(3);
				}
				playButton.setImageResource(R.mipmap.file_suspend);
				visualizer.setEnabled(true);
			}
			highlightSection(position);
			// Set in both branches, so a later tap on the play button pauses.
			playing = true;
		}
	}

	@Override
	public void onError() {
		handler.sendEmptyMessage(2);
	}

	@Override
	public void onFinish() {
		// Posted as message 1, so the pause and icon reset run on the handler's thread instead of
		// the player's.
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onChangeTextClick(View view, int position) {
		Intent intent = new Intent(this, EditActivity.class);
		intent.putExtra("meetingbean", meeting);
		intent.putExtra("position", position + "");
		startActivityForResult(intent, 100);

	}

	@Override
	public void onSelect(String select) {
		// Maps the three choices to 22, 18 and 14; any other value returns without saving or
		// redrawing.
		float fontSize = 0f;
		switch (select) {
			case "enlarge":
				fontSize = 22;
				break;
			case "normal":
				fontSize = 18;
				break;
			case "reduction":
				fontSize = 14;
				break;
			default:
				return;
		}
		saveFontSize(fontSize);
		adapter.notifyDataSetChanged();

	}

	private AudioTrack audioTrack;


	private Visualizer visualizer;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replaces the meeting with the edited bean, then clears the rows before loadSections
		// appends, and rebuilds audioSections from the new text.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			meeting = (MeetingBean) data.getSerializableExtra("meetingbean");
			titleText.setText(meeting.getTitle());
			try {
				recordFiles.clear();
				loadSections();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
