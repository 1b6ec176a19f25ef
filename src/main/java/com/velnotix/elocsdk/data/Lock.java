/*
 * Describes one lock and gets Keys for it: its id, name, rank, grant source, serial sn, unlock
 * mode and optional BLE key. loadKey chooses between fetching a new key from the server and
 * reusing one cached in DataManager, and asks for more keys when the cache runs low. Mode changes,
 * battery readings and extra info go through the DataManager singleton when it exists, and are
 * skipped quietly when it does not. The serial prefix changes behaviour: "A2" marks offline locks,
 * and "B0" or "B1" rescale battery readings.
 */
package com.velnotix.elocsdk.data;

import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestLockGetKey;
import com.velnotix.elocsdk.sonic.SonicEngine;

public class Lock implements Comparable<Lock>
{
    public static final int MODE_AUTO = 0;
    public static final int MODE_TOGGLE = 1;

    private final int lockId;
    private String name;
    private int rank;
    private String grantFrom;
    private final long grantId;
    private String sn;
    private int unlockMode;
    private String bleKey;

    /**
     * Leaves grantFrom and sn null, so the lock is neither a grant nor offline; rank and grantId
     * are 0.
     */
    public Lock(int lockId, String name, String bleKey, int type) {
        this(lockId, name, 0, null, 0, null, bleKey, type);
    }

    Lock(int lockId, String name, int rank, String grantFrom, long grantId, String sn, String bleKey, int type) {
        this.lockId = lockId;
        this.name = name;
        this.rank = rank;
        this.grantFrom = grantFrom;
        this.grantId = grantId;
        this.sn = sn;
        this.bleKey = bleKey;
        this.unlockMode = type;
    }

    /**
     * Expects sn to be set, unlike isOffline. For "B0" and "B1" serials, readings below 60 give 0
     * and the rest give ceil((data - 60) / 4) * 10. So 61 and 64 give 10, 65 gives 20 and 100
     * gives 100. Other serials return data unchanged.
     */
    public int normalizePower(int data) {
        if (this.sn.startsWith("B0") || this.sn.startsWith("B1")) {
            if (data < 60)
                return 0;
            else
                return ((data - 60) + 3) / 4 * 10;
        }
        return data;
    }

    public Key playKey() {
        return loadKey(true);
    }

    public Key loadKey() {
        return loadKey(false);
    }

    /**
     * Always returns a Key, though its data may arrive later through the constructor's request.
     */
    public Key loadKey(boolean autoPlay) {
        DataManager manager = DataManager.getInstance();
        Key key;
        // An online grant, or the lack of a DataManager, always means a new key fetched from the
        // server and never a cached one.
        if ((isGrant() && !isOffline()) || manager == null) {
            key = new Key(this, autoPlay);
        } else {
            key = manager.getKey(this);
            // A valid cached key is used at once: it is played, or the engine is marked prepared,
            // as a fetched key would be in setData.
            if (key != null && key.isValid()) {
                if (autoPlay)
                    key.play();
                else if (SonicEngine.getInstance() != null)
                    SonicEngine.getInstance().setStatus(SonicEngine.OnStateChangeListener.STATUS_PREPARED);
            } else {
                key = new Key(this, autoPlay);
            }

            // Runs whether or not a cached key was used, and tops up the cache with a second
            // request when 100 or fewer keys remain. Offline locks never top up here.
            if (!isOffline() && manager.getKeySize(lockId) <= 100) {
                new HttpTask(new RequestLockGetKey(this, 11)).start();
            }
        }
        return key;
    }

    /**
     * A null sn counts as online.
     */
    public boolean isOffline() {
        return this.sn != null && this.sn.startsWith("A2");
    }

    public String getBleKey() {
        return bleKey;
    }

    /**
     * An empty string counts as no BLE key.
     */
    public boolean isBle() {
        return bleKey != null && !bleKey.isEmpty();
    }

    public int getUnlockMode() {
        return unlockMode;
    }

    public int getLockId() {
        return lockId;
    }

    public long getGrantId() {
        return grantId;
    }

    public String getName() {
        return name;
    }

    /**
     * A lock counts as granted exactly when grantFrom is set.
     */
    public boolean isGrant() {
        return grantFrom != null;
    }

    public String getGrantFrom() {
        return grantFrom;
    }

    int getRank() {
        return rank;
    }

    public ExtraInfo getExtraInfo() {
        DataManager manager = DataManager.getInstance();
        return manager == null ? null : manager.getExtraInfo(this);
    }

    /**
     * Orders by rank ascending. Since equals uses lockId, two different locks with the same rank
     * compare as 0.
     */
    @Override
    public int compareTo(Lock other) {
        return rank - other.rank;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Lock && ((Lock)obj).lockId == this.lockId;
    }

    @Override
    public int hashCode() {
        return lockId;
    }

    public int getKeySize() {
        DataManager manager = DataManager.getInstance();
        return manager == null ? 0 : manager.getKeySize(lockId);
    }

    public String getSn() {
        return sn;
    }

    /**
     * Returns early when the lock is already in the requested mode, so no DataManager write
     * happens; true selects MODE_TOGGLE and false selects MODE_AUTO.
     */
    public void setModeToggle(boolean toggle) {
        if (unlockMode == (toggle ? MODE_TOGGLE : MODE_AUTO)) {
            return;
        }

        unlockMode = toggle ? MODE_TOGGLE : MODE_AUTO;

        DataManager manager = DataManager.getInstance();
        if (manager != null) {
            manager.setMode(lockId, unlockMode);
        }
    }

    /**
     * Switches between the two modes, changing any value other than MODE_AUTO to MODE_AUTO, and
     * always saves the result.
     */
    public void toggleMode() {
        unlockMode = unlockMode == MODE_AUTO ? MODE_TOGGLE : MODE_AUTO;

        DataManager manager = DataManager.getInstance();
        if (manager != null) {
            manager.setMode(lockId, unlockMode);
        }
    }

    /**
     * Passes the raw reading as it is; normalizePower is not applied here.
     */
    public void setBatteryPower(int data) {
        DataManager manager = DataManager.getInstance();
        if (manager != null) {
            manager.setBatteryPower(lockId, data);
        }
    }

    /**
     * Details of one lock, filled through the set overloads. batteryPower can only come from the
     * "power" key, since even the full constructor sets it to 0.
     */
    public static class ExtraInfo
    {
        private String lockType;
        private String userType;
        private String addAt;
        private String unlockAt;
        private long unlockCount;
        private long grantOwnerId;
        private String grantStartAt;
        private String grantEndAt;
        private long grantTotalCount;
        private long grantRemainCount;
        private String grantMsg;
        private String filters;
        private int batteryPower;

        ExtraInfo() {
            lockType = null;
            userType = null;
            addAt = null;
            unlockAt = null;
            unlockCount = 0;
            grantOwnerId = 0;
            grantStartAt = null;
            grantEndAt = null;
            grantTotalCount = 0;
            grantRemainCount = 0;
            grantMsg = null;
            filters = null;
            batteryPower = 0;
        }

        ExtraInfo(String lockType, String userType, String addAt, String unlockAt, long unlockCount,
                  long grantOwnerId, String grantStartAt, String grantEndAt,
                  long grantTotalCount, long grantRemainCount, String grantMsg, String filters) {
            this.lockType = lockType;
            this.userType = userType;
            this.addAt = addAt;
            this.unlockAt = unlockAt;
            this.unlockCount = unlockCount;
            this.grantOwnerId = grantOwnerId;
            this.grantStartAt = grantStartAt;
            this.grantEndAt = grantEndAt;
            this.grantTotalCount = grantTotalCount;
            this.grantRemainCount = grantRemainCount;
            this.grantMsg = grantMsg;
            this.filters = filters;
            this.batteryPower = 0;
        }

        /**
         * Keys it does not list are ignored; numeric keys such as "unlock_count" go through the
         * long overload.
         */
        void set(String key, String value) {
            switch (key) {
                case "lock_type":
                    lockType = value;
                    break;
                case "user_type":
                    userType = value;
                    break;
                case "add_at":
                    addAt = value;
                    break;
                case "unlock_at":
                    unlockAt = value;
                    break;
                case "grant_start_at":
                    grantStartAt = value;
                    break;
                case "grant_end_at":
                    grantEndAt = value;
                    break;
                case "grant_msg":
                    grantMsg = value;
                    break;
                case "filters":
                    filters = value;
                    break;
            }
        }
        /**
         * "power" is narrowed to int by a cast, so any bits above the low 32 are dropped.
         */
        void set(String key, long value) {
            switch (key) {
                case "unlock_count":
                    unlockCount = value;
                    break;
                case "grant_owner_id":
                    grantOwnerId = value;
                    break;
                case "grant_total_count":
                    grantTotalCount = value;
                    break;
                case "grant_remain_count":
                    grantRemainCount = value;
                    break;
                case "power":
                    batteryPower = (int)value;
                    break;
            }
        }

        public String getLockType() {
            return lockType;
        }

        public String getUserType() {
            return userType;
        }

        public String getAddAt() {
            return addAt;
        }

        public String getUnlockAt() {
            return unlockAt;
        }

        public long getUnlockCount() {
            return unlockCount;
        }

        public long getGrantOwnerId() {
            return grantOwnerId;
        }

        public String getGrantStartAt() {
            return grantStartAt;
        }

        public String getGrantEndAt() {
            return grantEndAt;
        }

        public long getGrantTotalCount() {
            return grantTotalCount;
        }

        public long getGrantRemainCount() {
            return grantRemainCount;
        }

        public String getGrantMsg() {
            return grantMsg;
        }

        public String getFilters() {
            return filters;
        }

        public int getBatteryPower() {
            return batteryPower;
        }
    }
}
