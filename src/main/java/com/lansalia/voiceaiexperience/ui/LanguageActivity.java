/*
 * A language picker that lists the static supportlanguage entries in a RecyclerView, with String
 * entries drawn as divider rows. Binding the row of the app's current language shows its mark and
 * records that holder and position in singleact. Tapping a row moves the selection through singac,
 * and changeMenu then dims the menu button while the selection equals the current language.
 * Clicking the menu with a different language selected applies it through App.settingLanguage and
 * closes the screen.
 */
package com.lansalia.voiceaiexperience.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.utils.SingleAction;
import com.lansalia.voiceaiexperience.utils.Singleable;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends BaseTwoActivity {
    private Toolbar mToolbar;
    private TextView mMenu;
    private RecyclerView mRecycleview;
    private SingleAction<ViewHolder> singleact;
    View root;


    /**
     * Static and shared by every instance. Adapter positions index it directly, and singleact
     * stores such a position, so its order decides which language a selection refers to. Entries
     * must be language objects or Strings, because other types would be bound as language rows but
     * never filled.
     */
    public static List<Object> supportlanguage = new ArrayList<>();

    static {
        supportlanguage.add(new language("zh", "简体中文"));
        // a String entry is shown as a divider row
        supportlanguage.add("分割线");
        supportlanguage.add(new language("en", "English"));

    }

    private void initView() {
        this.mToolbar = findViewById(R.id.toolbar);
        this.mRecycleview = findViewById(R.id.recycleview);
        this.mMenu = findViewById(R.id.menu);

    }


    /**
     * Does nothing until a selection exists. The stored position always comes from a bound
     * language row, so the cast holds. The button is semi-transparent when the selection matches
     * the current language and uses the primary colour otherwise.
     */
    public void changeMenu() {
        if (singleact.getTarge() != null)
            if (App.getApp().getLanguage().equals(((language) supportlanguage.get((Integer) singleact.getTarge())).tag))
                mMenu.setTextColor(Color.parseColor("#6600a4ff"));
            else
                mMenu.setTextColor(getResources().getColor(R.color.colorPrimary));

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language);
        initView();
        singleact = new SingleAction<>();
        mToolbar.setNavigationOnClickListener(v -> finish());
        // Starts dimmed, because the first recorded selection is the current language.
        mMenu.setTextColor(Color.parseColor("#6600a4ff"));
        mMenu.setOnClickListener(v -> {
            // Before any language row has been bound there is no selection, and the click is
            // ignored.
            if (singleact.getTarge() == null)
                return;
            // Choosing the language already in use does nothing and leaves the screen open.
            if (App.getApp().getLanguage().equals(((language) supportlanguage.get((Integer) singleact.getTarge())).tag)) {
            } else {
                Logger.e("language", App.getApp().getLanguage() + ((language) supportlanguage.get((Integer) singleact.getTarge())).tag);
                App.getApp().settingLanguage(this, ((language) supportlanguage.get((Integer) singleact.getTarge())).tag);
                finish();
            }
        });
        mRecycleview.setLayoutManager(new LinearLayoutManager(this));
        mRecycleview.setAdapter(new RecyclerView.Adapter() {
            private RelativeLayout mLanguagelay;
            private ImageView mRow;

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // 32 is the divider type returned by getItemViewType. Every other type inflates a
                // language row.
                if (viewType == 32) {
                    return new RecyclerView.ViewHolder(LayoutInflater.from(LanguageActivity.this).inflate(R.layout.divider, parent, false)) {
                        @Override
                        public String toString() {
                            return super.toString();
                        }

                    };
                }
                return new ViewHolder(LayoutInflater.from(LanguageActivity.this).inflate(R.layout.language_item, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Both checks are needed so that divider holders, which are plain ViewHolders,
                // skip binding.
                if (holder instanceof ViewHolder && supportlanguage.get(position) instanceof language) {
                    ViewHolder holder1 = (ViewHolder) holder;
                    holder1.mLanguage.setText(((language) supportlanguage.get(position)).language);
                    if (App.getApp().getLanguage().equals(((language) supportlanguage.get(position)).tag)) {
                        holder1.mRow.setVisibility(View.VISIBLE);
                        // Rebinding the current-language row, for example after scrolling, resets
                        // the selection to it.
                        singleact.setSingle(holder1);
                        singleact.setTarge(position);
                    } else {
                        holder1.mRow.setVisibility(View.GONE);
                    }
                    // The click passes this holder and the position it was bound at to singac.
                    holder.itemView.setOnClickListener(v -> {
                        singac((ViewHolder) holder, position);
                    });
                }
            }

            @Override
            public int getItemViewType(int position) {
                // String entries map to the divider type 32, and all others to 10.
                if (supportlanguage.get(position) instanceof String) {
                    return 32;
                } else
                    return 10;
            }

            @Override
            public int getItemCount() {
                return supportlanguage.size();
            }
        });


    }

    /**
     * Hands SingleAction this holder, the new position and callbacks that show or hide a holder's
     * mark, then recolours the menu for the new selection.
     */
    private void singac(ViewHolder holder, Integer position) {
        singleact.doSingleAction(holder, new Singleable<ViewHolder>() {
            @Override
            public void set(LanguageActivity.ViewHolder holder) {

                holder.mRow.setVisibility(View.VISIBLE);

            }

            @Override
            public void reset(LanguageActivity.ViewHolder holder) {

                holder.mRow.setVisibility(View.GONE);


            }
        }, position);
        changeMenu();
    }


    /**
     * Caches the three views of a language_item row. The row view is mRow, whose visibility marks
     * the selection.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mLanguagelay;
        ImageView mRow;
        TextView mLanguage;

        ViewHolder(View view) {
            super(view);
            initView(view);
        }

        private void initView(View view) {
            this.mLanguagelay = view.findViewById(R.id.languagelay);
            this.mRow = view.findViewById(R.id.row);
            this.mLanguage = view.findViewById(R.id.language);

        }

    }

    /**
     * tag is compared with App.getLanguage() and passed to settingLanguage, and language is the
     * display name. The constructor takes the tag first.
     */
    public static class language {
        String language;
        String tag;

        public language(String tag, String language) {
            this.language = language;
            this.tag = tag;
        }
    }

}
