/*
 * Shows the entries of the shared GatherThings.SearchResultWords for CreateTopic, mapping each
 * stored symbol string back to letters. Each row offers the word twice, once with a capitalized
 * first letter and once all lowercase. Tapping either form appends that form to the shared
 * AppInfo.CurrentTopic and rewrites the screen's CT_CONTENT view with every chosen word joined by
 * single spaces. The context passed in must be the hosting Activity, because each view holder
 * casts it to find that view.
 */
package com.sytarix.tuktuk;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.utilities.AppInfo;
import com.sytarix.tuktuk.utilities.GatherThings;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CreateTopicAdapter  extends RecyclerView.Adapter<CreateTopicAdapter.CreateTopicViewHolder> {

    /**
     * CT_CONTENT view of the hosting screen, looked up in each view holder's constructor. It is
     * set once any holder exists, which is before any click handler can run.
     */
    private TextView CT_Content;

    private Context context;
    /**
     * Must match the tables in CreateTopic entry for entry; here they are used in reverse, from
     * symbol to letter.
     */
    private List<String> SpecialCharacters = Arrays.asList("2", "7", ";", "?", "<", "|", "}", "4", "/", ".", "~", "%", "3", "_", ":", "&", "=", "+", ")", "#", "@", "!", "$", "-", "(", "*");
    private List<String> Characters = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z");

    public CreateTopicAdapter(Context context){
        this.context=context;

    }


    @Override
    public int getItemCount() {
        // Reads the shared list directly, so CreateTopic must call notifyDataSetChanged after
        // changing it, as searchWords does.
        return GatherThings.SearchResultWords.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CreateTopicViewHolder holder, int position) {

        String tempWord = GatherThings.SearchResultWords.get(position);

        String convertedWord = "";

        // Map each symbol of the stored word back to its letter
        for (int i = 0; i < tempWord.length(); ++i) {
            String temp = String.valueOf(tempWord.charAt(i));

            // Example: the last SpecialCharacters entry (index 25) maps to Characters index 0,
            // "a". Each stored word must be non-empty and use only the 26 table symbols: an
            // unknown symbol gives index -1, then 26, which throws.
            temp = Characters.get(25 -SpecialCharacters.indexOf(temp));
            convertedWord = convertedWord + temp;
        }


        // Upper-cases only the first letter, so "topic" shows as "Topic" while smallWord keeps
        // "topic".
        String finalCamelWord =String.valueOf(convertedWord.charAt(0)).toUpperCase()+convertedWord.substring(1);

        holder.camelWord.setText(finalCamelWord);

        holder.smallWord.setText(convertedWord);

        holder.camelWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {




                // Looks up the entry again at the position captured when the row was bound and
                // repeats the mapping, then appends the capitalized form.
                String tempWord = GatherThings.SearchResultWords.get(position);

                String convertedWord = "";

                for (int i = 0; i < tempWord.length(); ++i) {
                    String temp = String.valueOf(tempWord.charAt(i));

                    temp = Characters.get(25 -SpecialCharacters.indexOf(temp));
                    convertedWord = convertedWord + temp;
                }

                String finalCamelWord =String.valueOf(convertedWord.charAt(0)).toUpperCase()+convertedWord.substring(1);

                // Duplicates are allowed; tapping the same word twice adds it twice.
                AppInfo.CurrentTopic.add(finalCamelWord);

                try {
                    String tempTopic = "";
                    // The list was just appended to, so this branch always runs and CT_Content
                    // shows every chosen word joined by single spaces.
                    if (AppInfo.CurrentTopic.size() > 0) {
                        Iterator<String> it = AppInfo.CurrentTopic.iterator();
                        while (it.hasNext()) {
                            tempTopic = tempTopic + " " + it.next();
                        }
                        tempTopic = tempTopic.trim();
                        CT_Content.setText(tempTopic);

                    }
                } catch (Exception ignored) {

                }

            }
        });

        holder.smallWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String tempWord = GatherThings.SearchResultWords.get(position);

                String convertedWord = "";

                for (int i = 0; i < tempWord.length(); ++i) {
                    String temp = String.valueOf(tempWord.charAt(i));

                    temp = Characters.get(25 -SpecialCharacters.indexOf(temp));
                    convertedWord = convertedWord + temp;
                }

                // Same flow as the capitalized row above, but appends the all-lowercase form.
                AppInfo.CurrentTopic.add(convertedWord);

                try {
                    String tempTopic = "";
                    if (AppInfo.CurrentTopic.size() > 0) {
                        Iterator<String> it = AppInfo.CurrentTopic.iterator();
                        while (it.hasNext()) {
                            tempTopic = tempTopic + " " + it.next();
                        }
                        tempTopic = tempTopic.trim();
                        CT_Content.setText(tempTopic);

                    }
                } catch (Exception ignored) {

                }



            }
        });

    }

    @NonNull
    @Override
    public CreateTopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(context);
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View v = li.inflate(R.layout.layout_for_single_word, parent, false);
        return new CreateTopicViewHolder(v);

    }

    class CreateTopicViewHolder extends RecyclerView.ViewHolder{
        TextView camelWord;
        TextView smallWord;

        public CreateTopicViewHolder(View itemView) {
            super(itemView);
            camelWord=itemView.findViewById( R.id.LFSW_WORD_CAMEL);
            smallWord=itemView.findViewById(R.id.LFSW_WORD_SMALL);

            // Requires the adapter's context to be an Activity whose layout has CT_CONTENT;
            // CreateTopic passes itself.
            CT_Content=((Activity)context).findViewById(R.id.CT_CONTENT);




        }
    }
}
