package com.caltefen.sharlibs;

import com.facebook.model.GraphUser;

import java.util.Collection;

/**
 * App-wide holder of the Facebook friends picked for tagging; the editor reads them when it
 * returns its result. getSelectedUsers is null while nobody is picked.
 */
public class FriendsSaver {

    private static final FriendsSaver s_friendsSaver = new FriendsSaver();

    private Collection<GraphUser> m_selectedUsers;

    public static FriendsSaver getFriendsSaver() {
        return s_friendsSaver;
    }

    public Collection<GraphUser> getSelectedUsers() {
        return m_selectedUsers;
    }
}
