/*
 * Shows paired dialogue lines in a RecyclerView: each row holds a Chinese string and, beneath it,
 * the English string at the same index. Both lists are held by reference from the constructor, so
 * their contents at bind time decide what each row shows.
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

public class DialogueAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private Context context;

    private List<String> englishTexts;
    private List<String> chineseTexts;
    private MyApplication app;

    public DialogueAdapter(Context context, List<String> chineseText,List<String> englishText) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.chineseTexts = chineseText;
        this.englishTexts =englishText;
        // The cast requires the application object to be a MyApplication, otherwise construction
        // throws ClassCastException.
        app = (MyApplication) this.context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // Only the Chinese list sets the row count. The English list may have a different length.
        return chineseTexts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((DialogueViewHolder) viewHolder, position);
    }

    public void bindItem(DialogueViewHolder holder, int position) {

        holder.chineseText.setText(chineseTexts.get(position));
        Log.e("abcde",chineseTexts.get(position)+"123");
        // English text is set only when both lists are the same size. Otherwise the English view
        // keeps whatever text it already held, from the layout or an earlier binding. With 3
        // Chinese and 2 English lines, no row gets English.
        if(englishTexts.size()==chineseTexts.size()) {
            holder.englishText.setText(englishTexts.get(position));
        }
    }

    public DialogueViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_dialoguerv, parent, false);
        return new DialogueViewHolder(view);
    }

    class DialogueViewHolder extends RecyclerView.ViewHolder {
        TextView chineseText, englishText;
        public DialogueViewHolder(View itemView) {
            super(itemView);
            chineseText = itemView.findViewById(R.id.dialogue_chinesetv);
            englishText=itemView.findViewById(R.id.dialogue_englishtv);
        }
    }


}
