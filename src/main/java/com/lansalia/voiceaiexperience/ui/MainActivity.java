/*
 * Hosts three list pages in a ViewPager with a tab strip and a banner ImageSwitcher whose picture
 * and slide direction follow page changes. The static getData builds the entries for each page,
 * and MListFragment reads them by page number. validate gates actions: it stores the callback in
 * pendingCallback and then either runs it at once or opens a registration screen with request code
 * 1231. When that screen returns RESULT_OK, onActivityResult replays the stored callback through
 * validate. The toolbar menu opens the settings screen.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.customview.widget.DiyheightImageView;
import com.lansalia.voiceaiexperience.customview.widget.SavaStateFragmentAdapter;
import com.lansalia.vprcjavasdk.VPRCSDK;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseTwoActivity {
    private static final String mTAG = "MainActivity";
    private ViewPager viewpager;
    private TabLayout tablayout;
    private SavaStateFragmentAdapter adapter;
    private String[] titles;
    private int[] icons;
    private Toolbar toolbar;
    /**
     * Holds the three page fragments passed to the pager adapter; initlists clears it before
     * refilling it.
     */
    List<Fragment> list = new ArrayList<>();
    private ImageSwitcher swither;
    /**
     * The index of the last selected page. onPageSelected uses it to compute the direction of
     * travel, so it must be updated after each change.
     */
    int currentpage;
    /**
     * The action waiting on a successful check; validate sets it, and onActivityResult reads it
     * back.
     */
    private Callback pendingCallback;

    public Callback getPendingCallback(){
        return pendingCallback;
    }

    public void setPendingCallback(Callback pendingCallback){
        this.pendingCallback = pendingCallback;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();

        toolbar.inflateMenu(R.menu.icon_setting);
        toolbar.setOnMenuItemClickListener(item->{
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        });

        // The factory must be set before setImageResource, because the switcher builds its image
        // views through it. Each view fills the switcher and is center-cropped.
        swither.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new DiyheightImageView(MainActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });
        //加载本地资源
        swither.setImageResource(R.mipmap.banner1);
        // Starts at page 0 to match banner1 shown above and the pager's first page.
        currentpage=0;
        initlists();



    }

    /**
     * betweenpage is the signed page distance, and its sign picks the slide direction. For
     * example, going from 0 to 2 gives +2 and targetpage 2, so the view slides right-to-left to
     * banner3. Going from 2 to 0 gives -2 and targetpage 0, so it slides back to banner1. Any move
     * onto page 1 shows banner2. A distance of 0 changes nothing.
     */
    private void changeSwitchImage(int betweenpage,int targetpage) {
        if (betweenpage>0){
            swither.setInAnimation(this, R.anim.slide_in_right);
            swither.setOutAnimation(this, R.anim.slide_out_left);
            if (targetpage>1)
            swither.setImageResource(R.mipmap.banner3);
            else
                swither.setImageResource(R.mipmap.banner2);

        }else if(betweenpage<0){
            swither.setInAnimation(this, android.R.anim.slide_in_left);
            swither.setOutAnimation(this, android.R.anim.slide_out_right);
            if (targetpage<1)
            swither.setImageResource(R.mipmap.banner1);
            else
                swither.setImageResource(R.mipmap.banner2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.e("stre","here");
    }

    @Override
    public void recreate() {
        super.recreate();
        Logger.e("stre","here");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(mTAG, "当前服务器地址:" + VPRCSDK.getInstance().getBaseu());



    }

    private View getTabView(int pos){
        // Positions past the titles array get an empty view rather than throwing an index error.
        if (pos>=titles.length)return new View(this);
        View v = LayoutInflater.from(this).inflate(R.layout.tab_custom,tablayout,false);
        TextView title = v.findViewById(R.id.title);
        ImageView icon = v.findViewById(R.id.icon);
        title.setText(titles[pos]);
        icon.setImageResource(icons[pos]);
        return  v;
    }

    private void initView() {
        swither = findViewById(R.id.swither);
        tablayout = findViewById(R.id.tablayout);
        viewpager = findViewById(R.id.viewpager);
        toolbar = findViewById(R.id.toolbar);
        // The order of titles and icons must match the order of pages in getData: the entries at
        // index 0, 1 and 2 label pages 0, 1 and 2.
        titles = new String[]{getString(R.string.swrecongnize),getString(R.string.ylrecongnize),getString(R.string.senceexp)};
        icons = new int[] {R.mipmap.a3,R.mipmap.a2,R.mipmap.a1};
    }

    /**
     * A single list entry holding its text, background and icon resources, the enable and validate
     * flags, the Intent to start, and the zhegai text shown for disabled rows.
     */
    public static class bea {
        private String hint;
        private String tag;
        private int bac;
        private int src;
        private boolean enable;
        private Intent url;
        private boolean validate;
        private String zhegai;

        /**
         * Leaves url null. MListFragment's binder treats an entry with a null url as disabled,
         * even when enable is true.
         */
        public bea(String hint, String tag, int bac, int src, boolean enable, boolean validate, String zhegai) {
            this.hint = hint;
            this.tag = tag;
            this.bac = bac;
            this.src = src;
            this.enable = enable;
            this.validate = validate;
            this.zhegai = zhegai;
        }

        public bea(String hint, String tag, int bac, int src, boolean enable, boolean validate, Intent url, String zhegai) {
            this.hint = hint;
            this.tag = tag;
            this.bac = bac;
            this.src = src;
            this.enable = enable;
            this.validate = validate;
            this.url = url;
            this.zhegai = zhegai;
        }

        public String getHint() {
            return hint;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public int getBac() {
            return bac;
        }

        public void setBac(int bac) {
            this.bac = bac;
        }

        public int getSrc() {
            return src;
        }

        public void setSrc(int src) {
            this.src = src;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public boolean isValidate() {
            return validate;
        }

        public void setValidate(boolean validate) {
            this.validate = validate;
        }

        public Intent getUrl() {
            return url;
        }

        public void setUrl(Intent url) {
            this.url = url;
        }

        public String getZhegai() {
            return zhegai;
        }

        public void setZhegai(String zhegai) {
            this.zhegai = zhegai;
        }
    }

    /**
     * Returns a fresh list on each call: six entries for position 0, three for 1, and four for any
     * other value. It returns null when context is null, which Madapter counts as zero items.
     */
    public static List<bea> getData(Context context,int position) {
        if (context == null) return null;
        if (position == 0){
        List<bea> data = new ArrayList<>();
        data.add(new bea(context.getString(R.string.swhint_sure), context.getString(R.string.title_sure), R.drawable.button_su, R.mipmap.b1_sure, true, true, new Intent(context, SWSureActivity.class), null));
        data.add(new bea(context.getString(R.string.swhint_recongnize), context.getString(R.string.title_recongnize), R.drawable.button_su, R.mipmap.b2_iden, true, false, new Intent(context, SWRecongnizeActivity.class), null));
        data.add(new bea(context.getString(R.string.swhint_sex), context.getString(R.string.title_sex), R.drawable.button_su, R.mipmap.sex, true, false, new Intent(context, SWSexActivity.class), null));
        // This entry is enabled, so its zhegai text is set but never shown.
        data.add(new bea(context.getString(R.string.swhint_huoti), context.getString(R.string.title_huoti), R.drawable.button_su, R.mipmap.b4_huoti, true, false, new Intent(context, HuotiActivity.class), context.getString(R.string.bdz)));
        // Entries built with enable false are collapsed out of the list by the adapter, whatever
        // their Intent.
        data.add(new bea(context.getString(R.string.swhint_emotion), context.getString(R.string.title_emotion), R.drawable.button_su, R.mipmap.b5_emotion, false, false, new Intent(context, SWSureActivity.class), context.getString(R.string.bdz)));
        data.add(new bea(context.getString(R.string.swhint_age), context.getString(R.string.title_age), R.drawable.button_su, R.mipmap.b3_nianling, false, false, new Intent(context, SWSureActivity.class), context.getString(R.string.bdz)));
        return data;

        }else if (position == 1){
            List<bea> data = new ArrayList<>();
            // The "tag" extra tells the shared activity class which variant to open.
            Intent dianli = new Intent(context,HangyeActivity1.class);
            dianli.putExtra("tag", "dianli");
            data.add(new bea(context.getString(R.string.hint_dianli), context.getString(R.string.dianlihangye),R.mipmap.dianli_a,0,true,false, dianli, null));
            Intent tongyong = new Intent(context,HangyeActivity.class);
            tongyong.putExtra("tag", "tongyong");
            data.add(new bea(context.getString(R.string.hint_tongyong), context.getString(R.string.tongyonghangye),R.mipmap.tongyong,0,false,false, tongyong, context.getString(R.string.bdz)));
            Intent yiliao = new Intent(context,HangyeActivity.class);
            yiliao.putExtra("tag", "yiliao");
            data.add(new bea(context.getString(R.string.hint_yiliao), context.getString(R.string.yiliaohangye),R.mipmap.tongyong,0,false,false,yiliao,context.getString(R.string.bdz)));

            return data;
        }
        else{
            List<bea> data = new ArrayList<>();
            data.add(new bea(context.getString(R.string.hint_shebao), context.getString(R.string.title_shebao),R.mipmap.shebao_a,0,true,true, new Intent(context,SheBaoActivity.class), context.getString(R.string.bdz)));
            data.add(new bea(context.getString(R.string.hint_zhifu), context.getString(R.string.title_zhifu),R.mipmap.zhifu,0,false,false, new Intent(context,SheBaoActivity.class), context.getString(R.string.bdz)));
            data.add(new bea(context.getString(R.string.hint_chezai), context.getString(R.string.title_chezai),R.mipmap.chezai,0,false,false, new Intent(context,SheBaoActivity.class), context.getString(R.string.bdz)));
            data.add(new bea(context.getString(R.string.hint_mensuo), context.getString(R.string.title_mensuo),R.mipmap.mensuo,0,false,false, new Intent(context,SheBaoActivity.class), context.getString(R.string.bdz)));
            return data;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the registration screen started in validate continues.
        // Going through validate again repeats the registration check instead of calling the
        // callback blindly.
        if (requestCode == 1231 && resultCode == RESULT_OK) {
            // 注册成主人, 继续之前的操作
            validate(getPendingCallback());
        }
    }

    public void validate(Callback callback) {
        // When the SDK has no users, the action is refused and the callback is not stored.
        if (VPRCSDK.getInstance().getUsers() == null) {
            T.showToast(getString(R.string.error_notinit));
            return;
        }

        // The callback is stored before the check so onActivityResult can replay it through getPendingCallback.
        setPendingCallback(callback);

        // When the check already passes, the callback runs synchronously. Otherwise the result
        // arrives later through onActivityResult with the same request code.
        if (VPRCSDK.getInstance().isValidateRegisterMaster()) {
            callback.callback();
        } else {
            startActivityForResult(new Intent(MainActivity.this, GuideRegisteActivity.class), 1231);
        }
    }

    interface Callback {
        void callback();
    }

    private void initlists() {
        // Clearing first keeps the list at exactly three fragments if this method runs again.
        list.clear();
        list.add(new MListFragment());
        list.add(new MListFragment());
        list.add(new MListFragment());

        adapter = new SavaStateFragmentAdapter(getSupportFragmentManager(),list);
        Logger.e("onResume","viewpager:"+viewpager.toString()+list.toString()+adapter.toString());
        viewpager.setAdapter(adapter);

        // Builds the tabs from the pager adapter, so the adapter must be set first.
        tablayout.setupWithViewPager(viewpager, true);

        // Custom tab views are set after setupWithViewPager because that call recreates the tabs.
        for(int i=0;i<tablayout.getTabCount();i++){
            tablayout.getTabAt(i).setCustomView(getTabView(i));
        }

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

         }

    @Override
    public void onPageSelected(int position) {
        // The distance is taken from currentpage before it is overwritten. For example, selecting
        // page 1 from page 0 passes (1, 1).
        changeSwitchImage(position- currentpage,position);
        currentpage=position;
         }

        @Override
         public void onPageScrollStateChanged(int state) {

            }
        });

    }

}
