/*
 * Hosts a child area that shows either a login start screen or a PhotosFragment feed, above a
 * control panel with two account indicators, a friends/me switch and a reload button. onCreateView
 * picks the child from whether the default SharedPreferences hold "token", "fbok" or "instok".
 * Later swaps go through m_socialDialer, which SocialStartFragment also calls once a login
 * completes. The indicators turn the "fb_on" and "insta_on" flags in the same preferences on and
 * off, and each change ends in updateContent, which deletes MainContext.s_jsonFile and makes the
 * feed fetch again for the current mode. Login requests go to the host activity through
 * OnLoginMethod, which onAttach requires.
 */
package com.caltefen.kernel.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.caltefen.kernel.ContentManager;
import com.caltefen.kernel.MainContext;
import com.caltefen.kernel.OnLoginMethod;
import com.caltefen.kernel.R;
import com.caltefen.sharlibs.Const;
import com.facebook.Session;
import com.facebook.SessionState;

public class SocialFragment extends Fragment {
    // MEMBERS
    //
    private Context                m_context;

    private RelativeLayout         m_controlPanel;
    private ImageButton            m_fbIndi;
    private ImageButton            m_instaIndi;
    private ImageButton            m_reloadBtn;
    private ImageView              m_switcher;
    /**
     * Selects the feed query: false gives ContentManager.Type.ME with Order.LATEST, and true gives
     * FRIENDS with POPULAR. It is held only in this field, so a new instance starts on ME/LATEST
     * with the "off" drawable.
     */
    private boolean                isFriends                    = false;

    private static final String[]  modes                        = { "Friends' photos, Popular",
            "My photos, Latest"                                };

    // FOR LOGIN
    //
    private OnLoginMethod          mOnLoginMethod;
    //

    private OnExplore              m_onExplore;
    private OnSpinnerItemSellectedListener  m_onSpListener;
    private FrameLayout            m_mainFrame;

    /**
     * Public field that getSocialFragmentDialer also returns, so a child such as
     * SocialStartFragment can swap this fragment's content without holding a reference to its
     * views.
     */
    public SocialFragmentDialer    m_socialDialer               = new SocialFragmentDialer() {

                                                                    @Override
                                                                    public void showInstagramFragment() {

                                                                    }

                                                                    @Override
                                                                    public void showFacebookFragment() {

                                                                        // Skips the swap while detached.
                                                                        // commitAllowingStateLoss lets the swap commit even
                                                                        // after the state has been saved, for example when a
                                                                        // login result arrives while paused. Any
                                                                        // IllegalStateException is ignored so the panel
                                                                        // update below still runs.
                                                                        if(getActivity() != null) {
                                                                            try {
                                                                                FragmentManager fm = SocialFragment.this.getChildFragmentManager();
                                                                                FragmentTransaction ft = fm.beginTransaction();
                                                                                ft.replace(m_mainFrame.getId(), new PhotosFragment());
                                                                                ft.commitAllowingStateLoss();
                                                                            }catch (IllegalStateException ise) {}
                                                                        }

                                                                        // The panel views exist only after onCreateView, so
                                                                        // this part is skipped when the dialer is called
                                                                        // earlier. Unlike onResume, it shows the panel
                                                                        // whatever the auth state is.
                                                                        if (m_controlPanel != null){
                                                                            boolean isInstaAuth = isInstaAuth();
                                                                            boolean isFbAuth = isFbAuth();

                                                                            m_controlPanel.setVisibility(View.VISIBLE);
                                                                            m_fbIndi.setVisibility(View.VISIBLE);

                                                                            SharedPreferences prefs = getActivity().getSharedPreferences(
                                                                                    Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
                                                                            String Insta_id = prefs.getString(Const.DEFAULT_INST_ID, "");
                                                                            if(Insta_id.equals("-1")){
                                                                                m_instaIndi.setVisibility(View.GONE);
                                                                            }else{
                                                                                m_instaIndi.setVisibility(View.VISIBLE);
                                                                            }
                                                                            // Here the selected state follows auth. The click
                                                                            // handlers later set it from the toggled "fb_on" /
                                                                            // "insta_on" flag.
                                                                            m_instaIndi.setSelected(isInstaAuth);
                                                                            m_fbIndi.setSelected(isFbAuth);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void showStartFragment() {

                                                                        FragmentManager fm = SocialFragment.this.getChildFragmentManager();
                                                                        FragmentTransaction ft = fm.beginTransaction();
                                                                        ft.replace(m_mainFrame.getId(), new SocialStartFragment());
                                                                        ft.commitAllowingStateLoss();
                                                                    }
                                                                } ;

    /**
     * Casting at attach time means a host that does not implement OnLoginMethod fails here with
     * ClassCastException, rather than on the first indicator click.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            mOnLoginMethod = (OnLoginMethod) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Activity is not OnLoginMethod");
        }
    }

    public void setOnExploreCallback (OnExplore onExplore) {

        m_onExplore = onExplore;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // isFbAuth and isInstaAuth read preferences through m_context, so they must not run before
        // onCreate.
        m_context = getActivity();
    }

    @Override
    public void onResume () {

        super.onResume();

        // The panel is shown when either account is authed and is never hidden here. A later block
        // seeds "fb_on" / "insta_on" to true the first time an authed account is seen, so the
        // toggles have a starting value. A value already stored is left alone.
        SharedPreferences prefs = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
        String Insta_id = prefs.getString(Const.DEFAULT_INST_ID, "");

        boolean isInstaAuth = isInstaAuth();
        boolean isFbAuth = isFbAuth();

        if(isInstaAuth || isFbAuth){
            m_controlPanel.setVisibility(View.VISIBLE);
            if(Insta_id.equals("-1")){
                m_instaIndi.setVisibility(View.GONE);
            }else{
                m_instaIndi.setVisibility(View.VISIBLE);
            }
            m_fbIndi.setVisibility(View.VISIBLE);
        }
        m_instaIndi.setSelected(isInstaAuth);
        m_fbIndi.setSelected(isFbAuth);
        // Example: on the first resume after a Facebook login, "fb_on" is absent and isFbAuth is
        // true, so "fb_on" is written as true.
        if(!prefs.contains("fb_on") && isFbAuth){
            prefs.edit().putBoolean("fb_on", true).commit();
        }
        // When the id is "-1", the indicator is hidden again and "insta_on" is never seeded.
        if(Insta_id.equals("-1")){
            m_instaIndi.setVisibility(View.GONE);
        }else
        if(!prefs.contains("insta_on") && isInstaAuth){
            prefs.edit().putBoolean("insta_on", true).commit();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.social_fragment_layout, container, false);

        m_controlPanel = ((RelativeLayout) view.findViewById(R.id.social_fragment_panel));
        m_mainFrame = (FrameLayout) view.findViewById(R.id.social_panel_main);

        m_reloadBtn = ((ImageButton) view.findViewById(R.id.social_fragment_reload));
        m_fbIndi = ((ImageButton) view.findViewById(R.id.social_fragment_fb_ind));
        m_instaIndi = ((ImageButton) view.findViewById(R.id.social_fragment_insta_ind));

        m_switcher = ((ImageView) view.findViewById(R.id.social_fragment_switcher));
        m_switcher.setImageDrawable(getActivity().getResources().getDrawable(isFriends ? R.drawable.on : R.drawable.off));
        m_switcher.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick (View view) {

                // Flips the mode first. Only when the feed is the current child does it delete the
                // cached JSON file, reload with the new mode and redraw the switcher image.
                isFriends = !isFriends;
                FragmentManager fm = SocialFragment.this.getChildFragmentManager();

                Fragment frag = fm.findFragmentById(m_mainFrame.getId());
                if (frag instanceof PhotosFragment) {
                    PhotosFragment pF = (PhotosFragment) frag;
                    MainContext.s_jsonFile.delete();
                    if (!isFriends) {
                        pF.exploreMore(ContentManager.Type.ME, ContentManager.Order.LATEST);
                    } else {
                        pF.exploreMore(ContentManager.Type.FRIENDS, ContentManager.Order.POPULAR);
                    }
                    m_switcher.setImageDrawable(getActivity().getResources().getDrawable(isFriends ? R.drawable.on : R.drawable.off));
                }
            }
        });

        m_fbIndi.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick (View v) {

                // Without a Facebook login this starts one through the host. Otherwise it toggles
                // "fb_on". Examples: fb_on=false becomes true; fb_on=true with insta_on=true
                // becomes false; fb_on=true with insta_on false or absent returns and changes
                // nothing.
                if(!isFbAuth()){
                    mOnLoginMethod.onFacebookLogin();
                }else{
                    SharedPreferences prefs = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);

                    if(prefs.contains("fb_on")){
                        boolean fbOn = prefs.getBoolean("fb_on", false);
                        boolean instaOn = prefs.getBoolean("insta_on", false);

                        // keep at least one source switched on
                        if(fbOn && !instaOn){
                            return;
                        }

                        prefs.edit().putBoolean("fb_on", !fbOn).commit();
                        m_fbIndi.setSelected(!fbOn ? true : false);
                    }else{
                        // When there is no flag yet, the first click switches the source on rather
                        // than toggling it.
                        prefs.edit().putBoolean("fb_on", true).commit();
                        m_fbIndi.setSelected(true);
                    }

                    // Reloads the feed after any change. The early return above skips the reload.
                    updateContent();
                }
            }
        });

        SharedPreferences prefs = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
        String Insta_id = prefs.getString(Const.DEFAULT_INST_ID, "");
        // With "-1" the Instagram indicator gets no click listener at all, besides being hidden.
        if(Insta_id.equals("-1")) {

            m_instaIndi.setVisibility(View.GONE);

        }else{

            m_instaIndi.setOnClickListener(new View.OnClickListener () {

                @Override
                public void onClick (View v) {

                    if (!isInstaAuth()) {
                        mOnLoginMethod.onInstaLogin();
                    } else {
                        SharedPreferences prefs = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);

                        if (prefs.contains("insta_on")) {
                            boolean fbOn = prefs.getBoolean("fb_on", false);
                            boolean instaOn = prefs.getBoolean("insta_on", false);

                            // keep at least one source switched on
                            if (instaOn && !fbOn) {
                                return;
                            }

                            prefs.edit().putBoolean("insta_on", !instaOn).commit();
                            m_instaIndi.setSelected(!instaOn ? true : false);
                        } else {
                            prefs.edit().putBoolean("insta_on", true).commit();
                            m_instaIndi.setSelected(true);
                        }

                        updateContent();
                    }
                }
            });
        }

        m_reloadBtn.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick (View view) {

                // Reruns the current query without changing the mode or the flags.
                updateContent();
            }
        });

        prefs = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
        // With none of the three keys the start screen is shown; any one of them shows the feed.
        // The views are already bound here, so showFacebookFragment also runs its panel branch.
        if (!prefs.contains("token") && !prefs.contains("fbok")
                && !prefs.contains("instok")) {
            m_socialDialer.showStartFragment();
        } else {
            m_socialDialer.showFacebookFragment();
        }

        // Shows the panel and Facebook indicator from the stored key alone, without checking the
        // session.
        if (prefs.contains("fbok")) {
            m_controlPanel.setVisibility(View.VISIBLE);
            m_fbIndi.setVisibility(View.VISIBLE);
        }

        if(Insta_id.equals("-1")) {

            m_instaIndi.setVisibility(View.GONE);

        } else if (prefs.contains("instok")) {
            m_controlPanel.setVisibility(View.VISIBLE);
            m_instaIndi.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Returns true at once when the preferences hold both "token" and "fbok". Otherwise it is true
     * only for an active Facebook Session in state OPENED or OPENED_TOKEN_UPDATED. Example: "fbok"
     * is absent and the session is CLOSED, so the result is false.
     */
    private boolean isFbAuth(){

        boolean authed = true;
        SharedPreferences prefs = m_context.getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains("token") || !prefs.contains("fbok")) {

            Session session = Session.getActiveSession();
            boolean opened = false;
            boolean opened_token = false;
            if(session != null){
                opened = session.getState() == SessionState.OPENED;
                opened_token = session.getState() == SessionState.OPENED_TOKEN_UPDATED;
            }
            authed = ((session == null) || (!opened && !opened_token)) ? false : true;
        }
        return authed;
    }

    /**
     * Returns true when the preferences hold both "token" and "instok". Otherwise it is true only
     * if the "InstaSessionStore" preferences have a non-null "Api_access_token".
     */
    private boolean isInstaAuth(){

        boolean authed = true;
        SharedPreferences prefs = m_context.getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains("token") || !prefs.contains("instok")) {
            SharedPreferences pref = m_context.getSharedPreferences("InstaSessionStore",
                    Context.MODE_PRIVATE);
            String accessToken = pref.getString("Api_access_token", null);

            if (accessToken == null) {
                authed = false;

            }
        }
        return authed;
    }

    /**
     * Does nothing while the start screen is the child, because only a PhotosFragment can be
     * reloaded.
     */
    private void updateContent(){

        FragmentManager fm = SocialFragment.this.getChildFragmentManager();

        Fragment frag = fm.findFragmentById(m_mainFrame.getId());
        if (frag instanceof PhotosFragment) {
            PhotosFragment pF = (PhotosFragment) frag;
            MainContext.s_jsonFile.delete();
            if (isFriends) {
                pF.exploreMore(ContentManager.Type.FRIENDS, ContentManager.Order.POPULAR);
            } else {
                pF.exploreMore(ContentManager.Type.ME, ContentManager.Order.LATEST);
            }
        }
    }

    /**
     * SocialStartFragment reaches this getter through getParentFragment when a login completes.
     */
    public SocialFragmentDialer getSocialFragmentDialer () {

        return m_socialDialer;
    }

    // CALLBACK INTERFACES
    //
    public interface OnSpinnerItemSellectedListener {

        public void onSelected (int pos);
    }
    public interface OnExplore {

        public void onExplore (ContentManager.Type type, ContentManager.Order order);
    }
    /**
     * Lets other code switch this fragment's child area.
     */
    public interface SocialFragmentDialer {

        public void showStartFragment ();
        public void showFacebookFragment ();
        public void showInstagramFragment ();
    }
}
