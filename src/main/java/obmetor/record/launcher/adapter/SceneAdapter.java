/*
 * Lists SceneBean names in a RecyclerView and reports a tap on a name to an OnItemClickListener
 * along with the row position. Each holder's text view gets the adapter as its click listener
 * once, when the holder is created. bindItem refreshes the position tag each time the holder is
 * bound, so a reused holder reports the row it currently shows.
 */
package obmetor.record.launcher.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.SceneBean;
import obmetor.record.recordpen.R;

public class SceneAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    //上下文
    private Context context;
    private LayoutInflater inflater;
    /**
     * Stays null until setOnItemClickListener is called, and onClick ignores taps until then.
     */
    private OnItemClickListener listener = null;
    //数据项
    private final ArrayList<SceneBean> items;
    private MyApplication app;

    public SceneAdapter(Context context,ArrayList<SceneBean> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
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

    public  void bindItem(ViewHolder holder, int position) {
        holder.titleText.setText(items.get(position).getName());
        // The tag is the only link from a tap back to the data; onClick casts it to int.
        holder.titleText.setTag(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public ViewHolder createItemView(ViewGroup parent, int viewType){
        View itemView = inflater.inflate(R.layout.item_scene, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        // Registered once per holder rather than once per bind, since the same listener serves
        // every row.
        holder.titleText.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int position = (int) v.getTag();
            switch (v.getId()) {
                case R.id.tv_scene:
                    listener.onSceneClick(v,position);
                    break;
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public ViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_scene);
        }
    }

    /**
     * Receives the tapped view and its adapter position, which indexes the list passed to the
     * constructor.
     */
    public interface OnItemClickListener {
        void onSceneClick(View view, int position);
    }
}
