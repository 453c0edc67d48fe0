/*
 * Holds the current game role's id, server, name and level in one shared instance; each starts as
 * an empty string, and clearRoleInfo resets them all to empty. getCommonUrlParams turns these into
 * a query-string fragment, URL-encoding only the role name, as UTF-8.
 */
package com.albedor.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class User {

    private static User m_instance = null;

    public static synchronized User getInstance( ) {
        if ( m_instance == null ) {
            synchronized ( User.class ) {
                if ( m_instance == null ) {
                    m_instance = new User( );
                }
            }
        }
        return m_instance;
    }

    private User( ) { }

    /**
     * Because all four start empty, getCommonUrlParams gives
     * "roleid=&serverid=&rolename=&rolelevel=" before any role is set.
     */
    private String mRoleId = "";
    private String mServerId = "";
    private String mRoleName = "";
    private String mRoleLevel = "";

    public String getRoleId( ) {
        return mRoleId;
    }

    public void setRoleId( String roleId ) {
        mRoleId = roleId;
    }

    public String getServerId( ) {
        return mServerId;
    }

    public void setServerId( String serverId ) {
        mServerId = serverId;
    }

    public String getRoleName( ) {
        return mRoleName;
    }

    public void setRoleName( String roleName ) {
        mRoleName = roleName;
    }

    public String getRoleLevel( ) {
        return mRoleLevel;
    }

    public void setRoleLevel( String roleLevel ) {
        mRoleLevel = roleLevel;
    }

    public void setRoleInfo( String roleId, String serverId, String roleName, String roleLevel ) {
        mRoleId = roleId;
        mServerId = serverId;
        mRoleName = roleName;
        mRoleLevel = roleLevel;
    }

    public void clearRoleInfo( ) {
        mRoleId = "";
        mServerId = "";
        mRoleName = "";
        mRoleLevel = "";
    }

    /**
     * Only the name is encoded; the id, server and level go in as they are. For example, id "7",
     * server "s1", name "A B" and level "10" give
     * "roleid=7&serverid=s1&rolename=A+B&rolelevel=10".
     */
    public String getCommonUrlParams( ) {
        String roleid = mRoleId;
        String serverid = mServerId;
        String rolename = mRoleName;

        try {
            rolename = URLEncoder.encode( rolename, "utf-8" );
        } catch ( UnsupportedEncodingException e ) {
            // Java platforms must support UTF-8, so this catch exists only to satisfy the checked
            // exception. If it did run, the raw name would be used.
            e.printStackTrace();
        }
        String rolelevel = mRoleLevel;
        return String.format( "roleid=%s&serverid=%s&rolename=%s&rolelevel=%s", roleid, serverid, rolename, rolelevel );
    }
}
