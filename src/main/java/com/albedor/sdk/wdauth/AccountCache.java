/*
 * Keeps two remembered account lists, one for email sign-ins and one for phone sign-ins. Both are
 * loaded from secure storage once, when the singleton is first built, and written back as JSON
 * after every add. Each list lives in a Group, which fastjson reads and writes through its users
 * getter and setter. Adding a user first drops every entry with the same account string and then
 * appends the new one, so re-adding an account replaces its earlier entries. User orders newest
 * lastLoginTime first, for callers that sort the lists.
 */
package com.albedor.sdk.wdauth;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.albedor.sdk.util.Storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// 单例
public class AccountCache
{
    /**
     * Both groups are non-null once the constructor returns, because a missing or unparsable
     * stored value falls back to an empty Group.
     */
    private Group mEmailGroup;
    private Group mPhoneGroup;

    private static AccountCache m_instance = null;
    /**
     * Creates the one shared instance on the first call, so that first call also runs the storage
     * reads in the constructor.
     */
    public static synchronized AccountCache getInstance()
    {
        if (m_instance == null)
        {
            synchronized (AccountCache.class)
            {
                if (m_instance == null)
                {
                    m_instance = new AccountCache();
                }
            }
        }

        return m_instance;
    }

    private AccountCache()
    {
        // An empty stored string skips parsing. A parse failure is only printed, which leaves the
        // field null for the fallback below.
        String emailGroupStr = Storage.getInstance().getSecureData("secure_account_email");
        if (!emailGroupStr.isEmpty()) {
            try {
                mEmailGroup = JSONObject.parseObject(emailGroupStr, Group.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String phoneGroupStr = Storage.getInstance().getSecureData("secure_account_phone");
        if (!phoneGroupStr.isEmpty()) {
            try {
                mPhoneGroup = JSONObject.parseObject(phoneGroupStr, Group.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Without this fallback the add methods would do nothing and the getters would return null
        // for a first run or corrupt data.
        if (mEmailGroup == null)
        {
            mEmailGroup = new Group();
        }

        if (mPhoneGroup == null)
        {
            mPhoneGroup = new Group();
        }
    }

    /**
     * Returns the group's own list, not a copy, so a caller's changes are not stored until the
     * next add writes the group out.
     */
    public List<User> getEmailUser()
    {
        return mEmailGroup != null ? mEmailGroup.getUsers() : null;
    }

    public List<User> getPhoneUser()
    {
        return mPhoneGroup != null ? mPhoneGroup.getUsers() : null;
    }

    public void addEmailUser(User user)
    {
        if (mEmailGroup != null)
        {
            List<User> users = mEmailGroup.getUsers();
            // Removal goes through the iterator because removing from the list inside a for-each
            // would throw ConcurrentModificationException. Example: [a, b] plus a new a ends as
            // [b, a].
            Iterator<User> sListIterator = users.iterator();
            String curAccount = user.getAccount();
            while(sListIterator.hasNext()){
                User u = sListIterator.next();
                if(u.getAccount().equals(curAccount)){
                    sListIterator.remove();
                }
            }

            users.add(user);
            // The whole group is serialised and overwrites the stored value, so after an add the
            // stored JSON matches the in-memory list.
            String groupJson = JSON.toJSONString(mEmailGroup);

            Storage.getInstance().setSecureData("secure_account_email", groupJson);
        }
    }

    public void addPhoneUser(User user)
    {
        if (mPhoneGroup != null)
        {
            List<User> users = mPhoneGroup.getUsers();
            // Same replace-then-append steps as addEmailUser, saved under the phone key.
            Iterator<User> sListIterator = users.iterator();
            String curAccount = user.getAccount();
            while(sListIterator.hasNext()){
                User u = sListIterator.next();
                if(u.getAccount().equals(curAccount)){
                    sListIterator.remove();
                }
            }

            users.add(user);
            String groupJson = JSON.toJSONString(mPhoneGroup);

            Storage.getInstance().setSecureData("secure_account_phone", groupJson);
        }
    }

    public static class Group
    {
        /**
         * Starts as an empty list, so a Group from the constructor fallback, or one parsed from
         * JSON without a users field, still has a list to add to.
         */
        private List<User> users = new ArrayList<>();

        public List<User> getUsers() {
            return users;
        }

        public void setUsers(List<User> users) {
            this.users = users;
        }
    }

    public static class User implements Comparable
    {
        private String account;
        private String password;
        private long lastLoginTime;

        /**
         * The no-argument constructor and the setters let fastjson rebuild a User from stored
         * JSON.
         */
        public User()
        {
        }

        public User(String account, String password, long lastLoginTime)
        {
            this.account = account;
            this.password = password;
            this.lastLoginTime = lastLoginTime;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public long getLastLoginTime() {
            return lastLoginTime;
        }

        public void setLastLoginTime(long lastLoginTime) {
            this.lastLoginTime = lastLoginTime;
        }

        // Most recent login first
        @Override
        public int compareTo(@NonNull Object o) {
            User other = (User)o;
            // The arguments are swapped so later times sort first. A user at 200 compared with one
            // at 100 gives Long.compare(100, 200) = -1, which places the 200 user first.
            return Long.compare(other.lastLoginTime, this.lastLoginTime);
        }
    }
}
