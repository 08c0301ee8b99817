/*
 * Shows the outcome of a voice check on one result screen, chosen by the "result" extra. getView
 * turns that key into a Viewbea holding the title, main text, hint and image, and initv writes it
 * into the views and styles the hint by the key's prefix. For recognition results, a non-empty
 * "username" extra replaces the hint with the recognised name. When Config.productmode is on and a
 * non-empty "extra" extra is present, its text is also shown in an alert dialog. The toolbar arrow
 * and the bottom button both just close the screen.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.vprcjavasdk.Config;

public class ResultActivity extends BaseTwoActivity {
    private Toolbar mToolbar;
    private TextView mText;
    private ImageView mCenter;
    private TextView mTitletext;
    private TextView mHint;
    private Button mToregister;
    /**
     * The "result" key, or "" if it is absent; initv reads it to choose the hint styling.
     */
    String tag;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result);
        initView();
        mToolbar.setNavigationOnClickListener(view->finish());
        mToregister.setOnClickListener(view->finish());
        if(getIntent()!=null&&getIntent().getExtras()!=null){
            tag=getIntent().getExtras().getString("result","");
            // getView returns null for a missing or unknown key, and then initv is skipped and the
            // views keep their layout contents.
            Viewbea viewbea= getView(getIntent().getExtras().getString("result"));
            if(viewbea!=null)
                initv(viewbea);
        }
        // Only in product mode: the dialog shows the raw "extra" text under a fixed title, and
        // dismissing it does nothing further.
        if(getIntent()!=null&&getIntent().getExtras()!=null&&Config.productmode&&getIntent().getExtras().getString("extra","").length()>0){
            AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {

                        }
                    })
                    .create();
            mAlertDialog.setMessage(getIntent().getExtras().getString("extra",""));
            mAlertDialog.setTitle("比对结果");
            mAlertDialog.show();
        }
    }


    /**
     * Hides the main text when it is empty, as it is for the swsex keys. The hint goes through
     * Html.fromHtml, so resource strings can carry markup. For recognition keys without a username
     * the hint keeps the layout's colour and size; "swsure" keys get a 13 sp white hint and all
     * other keys a 16 sp white one.
     */
    private void initv(Viewbea viewbea) {
        if("".equals(viewbea.text)){
            mText.setVisibility(View.GONE);
        }
        else {
            mText.setVisibility(View.VISIBLE);
        }
        mTitletext.setText(viewbea.title);
        mCenter.setImageResource(viewbea.src);
        mHint.setText(Html.fromHtml(viewbea.hint));
        mText.setText(viewbea.text);
        // Matches swrecongnize_success, swrecongnize_failed and swrecongnize_huoti_failed; their
        // hint is empty, so with a username it becomes the name in 27 sp primary colour, and
        // "Master" in any letter case shows as R.string.master.
        if(tag.contains("swrecongnize")){
            if(getIntent().getExtras().getString("username","").length()>0)
            {
                mHint.setTextColor(getResources().getColor(R.color.colorPrimary));
                mHint.setTextSize(27);
                String name=getIntent().getExtras().getString("username","");
                if("Master".equalsIgnoreCase(name)){
                    name=getString(R.string.master);
                }
                mHint.setText(name);
            }

        }
        else if (tag.contains("swsure"))
        {
            mHint.setTextColor(getResources().getColor(R.color.white));
            mHint.setTextSize(13);
        }
        else {
            mHint.setTextColor(getResources().getColor(R.color.white));
            mHint.setTextSize(16);
        }
    }

    /**
     * Maps each known key to its resources: success keys use the success image, failure keys the
     * failed image, and the swsex keys use the men or women image with empty main text. Example:
     * "swsure_huoti_failed" gives title_sure, the hint_asvcheck_failed text, the hint_surefailed
     * hint and the failed image. Any other key, null included, returns null.
     */
    public Viewbea getView(String key){
        if("huoti_success".equals(key)){
            return new Viewbea(getString(R.string.title_huoti),getString(R.string.result_huotisuccess),
                    getString(R.string.hint_suresuccess),R.mipmap.success);
        }
        else if("huoti_failed".equals(key)){
            return new Viewbea(getString(R.string.title_huoti),getString(R.string.result_huotifailed),
                    getString(R.string.hint_surefailed),R.mipmap.failed);
        }
        else if("swsure_success".equals(key)){
            return new Viewbea(getString(R.string.title_sure),getString(R.string.result_suresuccess),
                    getString(R.string.hint_suresuccess),R.mipmap.success);
        }

        else if("swsure_failed".equals(key)){
            return new Viewbea(getString(R.string.title_sure),getString(R.string.result_surefailed),
                    getString(R.string.hint_surefailed),R.mipmap.failed);
        }
        else if("swrecongnize_success".equals(key)){
            return new Viewbea(getString(R.string.title_recongnize),getString(R.string.result_recongnizesuccess),
                    "",R.mipmap.success);
        }
        else if("swsex_men".equals(key)){
            return new Viewbea(getString(R.string.title_sex),"",
                    getString(R.string.hint_xiaogege),R.mipmap.men);
        }
        else if("swsex_women".equals(key)){
            return new Viewbea(getString(R.string.title_sex),"",
                    getString(R.string.hint_xiaojiejie),R.mipmap.women);
        }
        else if("swrecongnize_failed".equals(key)){
            return new Viewbea(getString(R.string.title_recongnize),getString(R.string.result_recongnizefailed),
                    "",R.mipmap.failed);
        }
        else if("swsure_huoti_failed".equals(key)){
            return new Viewbea(getString(R.string.title_sure),getString(R.string.hint_asvcheck_failed),
                    getString(R.string.hint_surefailed),R.mipmap.failed);
        }
        else if("swrecongnize_huoti_failed".equals(key)){
            return new Viewbea(getString(R.string.title_recongnize),getString(R.string.hint_asvcheck_failed),
                    "",R.mipmap.failed);
        }
        return null;
    }
    private void initView() {
        mToolbar = findViewById(R.id.toolbar);
        mTitletext = findViewById(R.id.titletext);
        mCenter = findViewById(R.id.center);
        mText = findViewById(R.id.text);
        mHint = findViewById(R.id.hint);
        mToregister = findViewById(R.id.toregister);
    }
    /**
     * Holds one result screen's content: title for the title text, text for the main line, hint
     * for the HTML-parsed line below it, and src for the drawable resource shown in the centre
     * image.
     */
    private class Viewbea{
        String title;
        String text;
        String hint;
        int src;
        Viewbea(String title,String text,String hint,int src){
            this.title=title;
            this.text=text;
            this.hint=hint;
            this.src=src;
        }
    }
}
