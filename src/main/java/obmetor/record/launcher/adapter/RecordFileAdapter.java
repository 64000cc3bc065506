/*
 * Shows a list of RecordFileBean rows in a RecyclerView, each with a text view and an edit icon,
 * and forwards taps on either one to a single OnItemClickListener along with the row position.
 * onCreateViewHolder and onBindViewHolder hand off to createItemView and bindItem. On every bind,
 * bindItem reads the font size from the app's SharedPreferences and colors a row blue when its
 * bean reports it is being read. Both clickable views carry their row position as a view tag, and
 * onClick reads that tag back to tell the listener which item was hit.
 */
package obmetor.record.launcher.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.RecordFileBean;
import obmetor.record.recordpen.R;

public class RecordFileAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    //上下文
    private Context context;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private MyApplication app;

    //数据项
    private List<RecordFileBean> items;

    public RecordFileAdapter(Context context,List<RecordFileBean> items) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.items = items;
        app = (MyApplication) this.context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }
//为对话item设置集合对象的数据
    public  void bindItem(ViewHolder holder, int position) {
        String text = items.get(position).getTxt().replace("\\s", "").replace("\n", "");
        Log.e("abcd4",items.toString());
        // If the text is empty or blank after stripping, the text and its edit button are both hidden.
        if (text.trim().equals("")){
            holder.contentText.setVisibility(View.GONE);
            holder.changeButton.setVisibility(View.GONE);
        }else {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.changeButton.setVisibility(View.VISIBLE);
        }
        holder.contentText.setText(text);
        // The size is stored as a string under the key "size" in preferences named after the
        // package, with "18" as the default. A stored value that is not a number makes
        // Float.parseFloat throw here, and setTextSize(float) treats the number as scaled pixels.
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        textSize = Float.parseFloat(sharedPreferences.getString("size","18"));
        holder.contentText.setTextSize(textSize);
        //如果当前的数据项是正在读的文本，就将其设置为蓝色
        if (items.get(position).isReading()){
            Log.e("mmm",position+"---");
            holder.contentText.setTextColor(Color.parseColor("#1296DB"));
        }
        Log.e("abcde",items.get(position)+"123");
        holder.changeButton.setOnClickListener(this);
        // onClick casts this tag back to int, so each clickable view must carry a position tag set
        // here.
        holder.changeButton.setTag(position);
        holder.contentText.setOnClickListener(this);
        holder.contentText.setTag(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    /**
     * These work only as scratch values: bindItem reassigns both fields on every bind.
     */
    private SharedPreferences sharedPreferences ;
    private float textSize = 18;
    public ViewHolder createItemView(ViewGroup parent, int viewType){
        View itemView = inflater.inflate(R.layout.item_recordfilerv, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        // Marking the holder not recyclable keeps RecyclerView from putting it in its reuse pool,
        // so the visibility and blue color set in bindItem stay with the row they were set for.
        holder.setIsRecyclable(false);
        return holder;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while no listener is set. Otherwise the view id picks the callback; for
        // example, a tap on the edit icon of the third row calls onChangeTextClick(v, 2).
        if (listener != null) {
            //获取数据项对应的位置
            int position = (int) v.getTag();
            switch (v.getId()) {
                case R.id.dialogue_chinesetv:
                    //内容点击事件
                    listener.onContentClick(v,position);
                    break;
                case R.id.changetext:
                    //修改按钮点击事件
                    listener.onChangeTextClick(v,position);
                    break;
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        //条目布局
        TextView contentText;
        ImageView changeButton;

        public ViewHolder(View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.dialogue_chinesetv);
            changeButton = itemView.findViewById(R.id.changetext);
        }
    }
    //点击事件接口
    public interface OnItemClickListener {
        void onContentClick(View view, int position);
        void onChangeTextClick(View view, int position);
    }
}
