/*
 * Lists meeting recordings as rows, each showing title, transcript preview, file size, duration
 * and a status label from MeetingBean. bindRecordItem does the per-row work: it restores checkbox
 * state from selectedPositions, greys rows whose file is gone, and starts side effects for some
 * statuses. Status "6" starts a background upload resume and "4" starts a transferEnd post. The
 * status label and the preview share one text view, so a parsable transcript replaces the label.
 * The adapter itself listens for taps and long presses on each row, reads the position from the
 * root layout's tag and forwards it.
 */
package obmetor.record.launcher.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import obmetor.record.launcher.asr.AudioPlayer;
import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.FileUploadBean;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.util.DateUtils;
import obmetor.record.launcher.util.Md5Util;
import obmetor.record.launcher.util.UploadManager;
import obmetor.record.recordpen.R;

/**
 * 会议录音item的adapter
 */
public class RecordingListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private LayoutInflater inflater;
    private Context context;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private List<MeetingBean> meetings;
    /**
     * Read only at bind time, so a change shows once rows are rebound.
     */
    public boolean checkable = false;
    public boolean allSelected = false;
    /**
     * Adapter positions of checked rows, stored as Integer values. A checkbox change adds a
     * missing position and removes a present one.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * The pattern of a file's modification time in the upload identifier. The resume threads format
     * it with DateUtils.formatTimestamp, a formatter per call, as the list's upload does.
     */
    public SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Replaced by a new AudioPlayer on each formatDuration call, so it holds only the one built
     * for the latest bound row.
     */
    private AudioPlayer player;
    private MyApplication app;
    /** Paths whose upload this pass has resumed; emptied with the app's initialized flag. */
    private HashSet<String> resumed = new HashSet<>();

    /**
     * Keeps the caller's list by reference, so rows show that list's contents at bind time. The
     * loop only logs each meeting's type and text.
     */
    public RecordingListAdapter(Context context, List<MeetingBean> meetings) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.meetings = meetings;
        Log.e("numm",meetings.size()+"aa");
        for(int i = 0;i<meetings.size();i++){
            Log.e("list",meetings.get(i).getType()+meetings.get(i).getChinesetext());
        }
        // The application must be a MyApplication. It supplies the web URL, tokens, device name
        // and the initialized flag.
        app = (MyApplication) this.context.getApplicationContext();
    }


    // 格式化录音文件大小显示效果
    public static String formatFileSize(long fileSize) {
        // Each unit is 1024 times the one before, and the size is divided into its unit with two
        // fixed decimals. 1536 bytes gives "1.50KB" and 512 gives "512.00B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileSize == 0) {
            return "0B";
        } else if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
        }

        return fileSizeString;

    }

    private String formatDuration(MeetingBean meeting){
        // Builds a fresh player on each call just to read the meeting's total seconds, which
        // formatTime turns into text such as "时长:2分5秒".
        player = new AudioPlayer(context);
        player.setMeeting(meeting);
        Log.e("news",formatTime(player.getTotalSeconds()));
        return "时长:"+formatTime(player.getTotalSeconds());
    }

    /**
     * Posts id and token as a form to the web URL plus "/demo_api/transferEnd". The call is
     * asynchronous, and failures are ignored. The token field is filled from getWebToken().
     */
    private void notifyTransferEnd(String fileName){
        Log.e("finish","进来了....");
        // A new client is created per call. The request runs on OkHttp's own threads, and the
        // callback fires there rather than on the UI thread.
        OkHttpClient client = new OkHttpClient();
        String url = app.getWebUrl() + "/demo_api/transferEnd";
        Log.e("finish",url);
        app.getAuthToken();
        FormBody formBody = new FormBody.Builder().add("id",fileName)
                .add("token", app.getWebToken())
                .build();
        Request request = new Request.Builder().url(url).post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                // string() reads the whole body into memory and closes it.
                String strResp = response.body().string();
                if(request.body().equals("")){
                    Log.e("finish",strResp.toString()+"...");
                }

            }
        });


    }

    @Override
    public int getItemCount() {
        return meetings.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateRecordHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindRecordItem((RecordViewHolder) viewHolder, position);
    }


    public void bindRecordItem(RecordViewHolder holder, int position) {
        MeetingBean meeting = meetings.get(position);
        if (checkable) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        holder.checkBox.setTag(position);
        // Clearing the listener before setChecked stops the restore on a recycled checkbox from
        // firing the listener left by its earlier row, which would toggle that row's entry in
        // selectedPositions.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedPositions.contains(position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle goes by presence, not by isChecked. The (Integer) cast makes remove
                // drop the value, not the index, so removing 3 from [5, 3] leaves [5] instead of
                // failing on index 3.
                if (!selectedPositions.contains(position)) {
                    selectedPositions.add(position);
                } else {
                    selectedPositions.remove((Integer) position);
                }
            }
        });

        if (meeting != null) {
            String chineseText = meeting.getChinesetext();
            String path = meeting.getPath();
            File file = new File(path);
            // A missing file gets grey text instead of dark. Its length() is then 0, so the size
            // reads "大小:0B".
            if(file.exists()) {
                holder.contentText.setTextColor(Color.parseColor("#88000000"));
                holder.titleText.setTextColor(Color.parseColor("#000000"));
                holder.attributeText.setTextColor(Color.parseColor("#88000000"));
                holder.lengthText.setTextColor(Color.parseColor("#88000000"));
            }else {
                holder.contentText.setTextColor(Color.parseColor("#cccccc"));
                holder.titleText.setTextColor(Color.parseColor("#cccccc"));
                holder.attributeText.setTextColor(Color.parseColor("#cccccc"));
                holder.lengthText.setTextColor(Color.parseColor("#cccccc"));
            }

            holder.attributeText.setText("大小:"+formatFileSize(file.length()));
            holder.lengthText.setText(formatDuration(meeting));
            // A status outside these cases leaves the label the view already had, until the
            // transcript step below.
            switch (meeting.getStatus()){
                case "-1":
                    holder.contentText.setText("未转写");
                    break;
                case "0":
                    holder.contentText.setText("等待转写中");
                    break;
                case "1":
                    holder.contentText.setText("正在转写中...");
                    break;
                case "2":
                case "5":
                    holder.contentText.setText("转写完成");
                    break;
                case "3":
                    holder.contentText.setText("文件错误");
                    break;
                // Resumes the upload on a new thread only while the app's initialized flag is
                // true, once per row however often it is bound. Binding the last row clears that flag.
                case "6":
                    Log.e("uplpad","上传状态"+app.getInitialized());
                    holder.contentText.setText("上传中");
                    // HashSet.add returns false for a path already present. The short-circuit &&
                    // calls it only while the flag is true, so the set grows only during a resume
                    // pass.
                    if(app.getInitialized()&&resumed.add(path)){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.e("uplpad","断点续传中");
                                    Thread.sleep(100);
                                    // A pen recording resumes the upload of its .opus, as it was started.
                                    File file = "offline".equals(meeting.getType()) ? new File(path.replaceAll("\\.pcm$", "")) : new File(path);
                                    // Needs the adapter's context to be an Activity.
                                    UploadManager uploadManager=new UploadManager((Activity) context);
                                    FileUploadBean bean= new FileUploadBean();
                                    // The identifier is the device name followed by the MD5 of the
                                    // file's formatted modification time. The same file therefore
                                    // yields the same identifier while its modification time is
                                    // unchanged.
                                    bean.setIdentifier(app.getDeviceName()+Md5Util.md5(DateUtils.formatTimestamp(file.lastModified())));
                                    bean.setFilename(file.getName());
                                    // Ceiling of length over 1,024,000-byte chunks. 2,500,000
                                    // bytes make 2 full chunks with 452,000 left over, so 3;
                                    // 2,048,000 bytes make exactly 2.
                                    bean.setTotalChunks((int) (file.length() % (1000*1024) == 0 ? file.length() / (1000*1024) : file.length() / (1000*1024) + 1));
                                    bean.setFileid(meeting.getFileid());
                                    bean.setFiletype(file.getName().split("\\.")[1] + "/" + "*");          //文件类型
                                    bean.setToken(app.getWebToken());
                                    bean.setFile(file);
                                    uploadManager.resumeUpload(bean);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }).start();

                    }
                    break;
                case "4":
                    holder.contentText.setText("转写完成");
                    // Runs on every bind of a status-"4" row, so bringing the row back into view
                    // posts again.
                    notifyTransferEnd(meeting.getFileid());
                    break;
            }
            Log.e("title",meeting.getTitle());
            try {
                StringBuilder text = new StringBuilder();
                // The Chinese text is parsed as a JSON array of objects whose "txt" values are
                // joined. On success the result replaces the status label set above; an empty
                // array blanks it. Non-JSON text throws, is logged, and keeps the label.
                org.json.JSONArray array = new org.json.JSONArray(chineseText);
                for(int i =0;i<array.length();i++){
                    text.append(array.getJSONObject(i).getString("txt"));
                }

                // "..." is appended without cutting the text, so 30 joined characters show as 33
                // ending in "...".
                if(text.length()>=21) {
                    text.append("...");
                }
                holder.contentText.setText(text);

            }catch (org.json.JSONException e){
                Log.e("exec",e.getMessage());
            }
            holder.titleText.setText(meeting.getTitle());
        }

        // This tag is the position that onClick and onLongClick forward.
        holder.rootLayout.setTag(position);
        if(position==meetings.size()-1)
        {
            // Once the flag is false, later binds of status-"6" rows resume nothing.
            app.setInitialized(false);
            resumed.clear();
        }
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Below one hour it gives minutes and seconds only: 45 gives "45秒", 125 gives "2分5秒". From one
     * hour on it adds hours: 3725 is 62 minutes, so 1 hour, min "2" and sec 3725-3600-120 = 5,
     * giving "1小时2分5秒". From 360,000 seconds it returns the fixed "d:59:59".
     */
    public String formatTime(int time){
        String min;
        String sec;
        if(time<=0) return "0秒";
        else {
            if(time/60<60){
                if(time/60<=0) return time%60+"秒";
                else return time/60+"分"+time%60+"秒";
            }
            int totalMinutes=time/60;
            if(totalMinutes/60> 99){
                return "d:59:59";
            }
            min=String.valueOf(totalMinutes%60);
            sec=String.valueOf(time-(totalMinutes/60)*3600-Integer.parseInt(min)*60);
            return totalMinutes/60+"小时"+min+"分"+sec+"秒";
        }
    }

    public RecordViewHolder inflateRecordHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_fgrecord, parent, false);
        RecordViewHolder holder = new RecordViewHolder(view);
        // Each row's root layout gets the adapter as both its click and long-click listener, so
        // taps come back to onClick and onLongClick below.
        holder.rootLayout.setOnClickListener(this);
        holder.rootLayout.setOnLongClickListener(this);

        return holder;
    }

    public MeetingBean getMeeting(int pos){
        // A position outside the list throws IndexOutOfBoundsException from List.get.
        return meetings.get(pos);
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // Only root layouts carry this listener, and their tag is the Integer set in
            // bindRecordItem.
            int position = (int) v.getTag();
            switch (v.getId()) {
                case R.id.rootlayout:
                    itemClickListener.onItemClick(v, position);
                    break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (itemLongClickListener != null) {
            int position = (int) v.getTag();
            switch (v.getId()) {
                case R.id.rootlayout:
                    itemLongClickListener.onItemLongClick(v, position);
                    break;
            }
        }
        // Returns true even with no listener set, which consumes the long press so the tap
        // listener does not fire as well.
        return true;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * 录音Item的ViewHolder
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView titleText, contentText,attributeText,lengthText;
        RelativeLayout rootLayout;
        CheckBox checkBox;

        public RecordViewHolder(View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.fg_content_tv);
            titleText = itemView.findViewById(R.id.fg_title_tv);
            rootLayout = itemView.findViewById(R.id.rootlayout);
            checkBox = itemView.findViewById(R.id.cb_fgrecord);
            attributeText = itemView.findViewById(R.id.attribute);
            lengthText = itemView.findViewById(R.id.tv_length);
        }
    }
}
