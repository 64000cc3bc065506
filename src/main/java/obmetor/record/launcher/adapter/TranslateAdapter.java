/*
 * Shows pairs of texts in a RecyclerView, taking row i's title from one list and its subtitle from
 * the same index of a second list. The row count comes from the title list alone. bindItem falls
 * back to an empty subtitle whenever the two lists differ in size, so a subtitle list that is
 * shorter or longer never causes an out-of-range read.
 */
package obmetor.record.launcher.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.recordpen.R;

public class TranslateAdapter extends RecyclerView.Adapter {
    //上下文对象
    private Context context;
    private LayoutInflater inflater;
    private MyApplication app;

    //数据项
    private List<String> titles;
    /**
     * Expected to hold one entry per title at the same index; bindItem decides what happens when
     * the sizes differ.
     */
    private List<String> subtitles;

    public TranslateAdapter(Context context,List<String> titles,List<String> subtitles) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.titles = titles;
        this.subtitles = subtitles;
        app = (MyApplication) this.context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // For example, 5 titles and 3 subtitles give 5 rows, each with an empty subtitle.
        return titles.size();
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
        holder.titleText.setText(titles.get(position));
        Log.e("abcde",titles.get(position)+"123");
        Log.e("abcde",subtitles.size()+".."+titles.size());
        // Subtitles are set only when both lists have the same size. Otherwise the subtitle view
        // is cleared, so a reused holder keeps no text from an earlier row.
        if(subtitles.size()==titles.size()){
            holder.subtitleText.setText(subtitles.get(position));
            Log.e("english",subtitles.get(position)+"123");
        }else {
            holder.subtitleText.setText("");
        }
    }
//翻译页
    public ViewHolder createItemView(ViewGroup parent, int viewType){
        View itemView = inflater.inflate(R.layout.item_translaterv, parent, false);
        // These holders stay recyclable, unlike those in RecordFileAdapter, so bindItem sets both
        // texts on every bind.
        return new ViewHolder(itemView);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView subtitleText;

        public ViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.dialogue_chinesetv);
            subtitleText = itemView.findViewById(R.id.dialogue_englishtv);
        }
    }
}
