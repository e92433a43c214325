/*
 * Lets the user build a topic from words in a bundled word list. Each edit of the search box
 * lowercases and trims the query, drops every non-letter, and maps each letter through the paired
 * tables into the symbol form held in the File.txt asset. The matching lines fill the shared
 * GatherThings.SearchResultWords, which CreateTopicAdapter shows. Tapping a result in the adapter
 * appends a word to the shared AppInfo.CurrentTopic and refreshes Content; Clear drops the last
 * word, and Done or Back just closes the screen.
 */
package com.sytarix.tuktuk;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.utilities.AppInfo;
import com.sytarix.tuktuk.utilities.GatherThings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CreateTopic extends AppCompatActivity {
    private EditText Search;
    private Button Clear;
    private Button Done;

    private RecyclerView CTRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private CreateTopicAdapter createTopicAdapter;

    public TextView Content;

    /**
     * Parallel 26-entry tables: the letter at index i of Characters pairs with the symbol at index
     * 25 - i of SpecialCharacters. CreateTopicAdapter keeps identical copies to map back, so any
     * edit must be made in both files.
     */
    private List<String> SpecialCharacters = Arrays.asList("2", "7", ";", "?", "<", "|", "}", "4", "/", ".", "~", "%", "3", "_", ":", "&", "=", "+", ")", "#", "@", "!", "$", "-", "(", "*");
    private List<String> Characters = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z");

    private String SearchWord;

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Rebuilds the shared result list from scratch, adding every trimmed line of the File.txt
     * asset that contains searchWord, in file order. An empty searchWord matches every line, so
     * clearing the box or typing only non-letters lists the whole file. An IOException ends the
     * scan quietly and keeps the matches found so far.
     */
    private void searchWords(String searchWord) {
        GatherThings.SearchResultWords.clear();
        createTopicAdapter.notifyDataSetChanged();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(getAssets().open("File.txt")));

            String line;
            while ((line = br.readLine()) != null) {
                line=line.trim();
                if (line.contains(searchWord)) {
                    GatherThings.SearchResultWords.add(line);
                    createTopicAdapter.notifyDataSetChanged();
                }


            }
        } catch (IOException ignored) {

        } finally {

            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ignored) {
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_topic);

        // Each visit starts with an empty topic; words chosen through the adapter accumulate here.
        AppInfo.CurrentTopic.clear();

        Content = findViewById(R.id.CT_CONTENT);

        Search = findViewById(R.id.CT_SEARCH);
        Clear = findViewById(R.id.CT_CLEAR);
        Done = findViewById(R.id.CT_DONE);


        CTRecyclerView = findViewById(R.id.CT_RECYCLER_VIEW);
        CTRecyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        CTRecyclerView.setLayoutManager(linearLayoutManager);
        createTopicAdapter = new CreateTopicAdapter(this);
        CTRecyclerView.setAdapter(createTopicAdapter);

        Search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: " Ab1 " becomes "ab1" after lowercasing and trimming. The loop then
                // drops "1", maps "a" (index 0) to the last SpecialCharacters entry, and maps "b"
                // (index 1) to the entry before it.
                SearchWord = s.toString().toLowerCase();
                SearchWord = SearchWord.trim();

                String convertedWord = "";

                // Map each letter to its symbol in reverse order, the form used in the word list
                for (int i = 0; i < SearchWord.length(); ++i) {
                    String temp = String.valueOf(SearchWord.charAt(i));

                    int tempIndex = Characters.indexOf(temp);

                    if (tempIndex > -1) {
                        temp = SpecialCharacters.get(25 - tempIndex);
                        convertedWord = convertedWord + temp;
                    }


                }
                // afterTextChanged runs on the main thread after every edit, so the whole asset is
                // read again for each keystroke.
                searchWords(convertedWord);


            }
        });

        Clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Removes the last chosen word and shows the rest joined by single spaces. On
                    // an empty list remove(-1) throws, the catch swallows it, and the text stays
                    // as it was.
                    AppInfo.CurrentTopic.remove(AppInfo.CurrentTopic.size()-1);
                    String tempTopic = "";
                    if (AppInfo.CurrentTopic.size() > 0) {
                        Iterator<String> it = AppInfo.CurrentTopic.iterator();
                        while (it.hasNext()) {
                            tempTopic = tempTopic + " " + it.next();
                        }
                        tempTopic = tempTopic.trim();
                        Content.setText(tempTopic);

                    } else {
                        Content.setText(tempTopic);
                    }


                } catch (Exception ignored) {

                }
            }
        });

        Done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen words remain in AppInfo.CurrentTopic after the screen closes;
                // onCreate clears them the next time it opens.
                finish();

            }
        });


    }
}
