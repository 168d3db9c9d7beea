/*
 * Start screen shown inside SocialFragment: its login buttons call the host's OnLoginMethod when
 * Utils.isOnline reports a connection, and otherwise show a toast. It registers itself with the
 * host IMainActivity as the auth indicator in onCreate and unregisters in onDestroy. The host then
 * drives it through switchFirst while a login runs and onAuthComplete afterwards. onAuthComplete
 * asks the parent SocialFragment to replace this screen with the feed. onResume hides the button
 * of each account that is already authed.
 */
package com.caltefen.kernel.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.caltefen.kernel.IAuthIndicator;
import com.caltefen.kernel.OnLoginMethod;
import com.caltefen.kernel.R;
import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.Utils;
import com.facebook.Session;
import com.facebook.SessionState;

public class SocialStartFragment extends Fragment implements IAuthIndicator {

    private ImageButton   m_facebookLoginBtn;
    private ImageButton   m_instagramBtn;
    private ProgressBar   m_pd;

    // FOR LOGIN
    //
    private OnLoginMethod mOnLoginMethod;

    @Override
    public void onAttach (Activity activity) {

        super.onAttach(activity);

        try {
            mOnLoginMethod = (OnLoginMethod) activity;
        }
        catch (ClassCastException e) {
            // The host must implement OnLoginMethod. Otherwise attaching fails at once instead of
            // at the first button press.
            throw new ClassCastException("Activity is not OnLoginMethod");
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ((IMainActivity) getActivity()).setAuthIndicator(this);
    }

    @Override
    public void onDestroy () {

        // A login that ends later no longer reaches this screen; a newer one may have registered.
        if (((IMainActivity) getActivity()).m_iAuthIndicator == this) {
            ((IMainActivity) getActivity()).setAuthIndicator(null);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.social_start_fragment, container, false);

        m_facebookLoginBtn = ((ImageButton) view.findViewById(R.id.social_start_facebook_login));
        m_facebookLoginBtn.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick (View view) {

                if (Utils.isOnline(getActivity())) {

                    mOnLoginMethod.onFacebookLogin();

                } else {

                    Toast.makeText(getActivity(), "No internet access", Toast.LENGTH_SHORT).show();
                }
            }
        });

        m_instagramBtn = ((ImageButton) view.findViewById(R.id.social_start_instagram_login));
        SharedPreferences prefs = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
        String Insta_id = prefs.getString(Const.DEFAULT_INST_ID, "");
        Log.d("DEBUG", "Insta_id(start):"+Insta_id);
        // With "-1" the Instagram button is hidden and gets no listener.
        if(Insta_id.equals("-1")) {
            m_instagramBtn.setVisibility(View.GONE);
            Log.d("DEBUG", "Insta -> GONE");
        }else{
            m_instagramBtn.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick (View view) {
                    if (Utils.isOnline(getActivity())) {
                        mOnLoginMethod.onInstaLogin();
                    } else {

                        Toast.makeText(getActivity(), "No internet access", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        m_pd = ((ProgressBar) view.findViewById(R.id.social_start_facebook_progress));
        m_pd.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void switchFirst (boolean indicating) {

        // Hides the Facebook button while the host reports a login in progress and shows it again
        // afterwards.
        m_facebookLoginBtn.setVisibility(indicating ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onAuthComplete () {

        // Requires the parent fragment to be a SocialFragment, or the cast throws. The dialer's
        // transaction replaces this screen.
        SocialFragment.SocialFragmentDialer sd = ((SocialFragment) getParentFragment()).getSocialFragmentDialer();
        sd.showFacebookFragment();
    }

    /**
     * Checks only the active Session, unlike SocialFragment's version, which first accepts the
     * "token" and "fbok" preference keys.
     */
    private boolean isFbAuth(){

        boolean authed = true;
        Session session = Session.getActiveSession();
        boolean opened = false;
        boolean opened_token = false;
        if(session != null){
            opened = session.getState() == SessionState.OPENED;
            opened_token = session.getState() == SessionState.OPENED_TOKEN_UPDATED;
        }
        authed = ((session == null) || (!opened && !opened_token)) ? false : true;

        return authed;
    }

    /**
     * Checks only the stored Instagram access token and ignores the "token" and "instok"
     * preference keys.
     */
    private boolean isInstaAuth(){

        boolean authed = true;

        SharedPreferences pref = getActivity().getSharedPreferences("InstaSessionStore",
                Context.MODE_PRIVATE);
        String accessToken = pref.getString("Api_access_token", null);

        if (accessToken == null) {
            authed = false;

        }

        return authed;
    }

    @Override
    public void onResume(){

        super.onResume();

        SharedPreferences prefs = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
        String Insta_id = prefs.getString(Const.DEFAULT_INST_ID, "");
        if(Insta_id.equals("-1")){
            m_instagramBtn.setVisibility(View.GONE);
        }else {
            // INVISIBLE rather than GONE keeps the button's space in the layout. An authed
            // account's button disappears but does not shift the other button.
            m_instagramBtn.setVisibility(isInstaAuth() ? View.INVISIBLE : View.VISIBLE);
        }
        m_facebookLoginBtn.setVisibility(isFbAuth() ? View.INVISIBLE : View.VISIBLE);
    }
}
