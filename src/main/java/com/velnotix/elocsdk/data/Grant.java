/*
 * Describes one grant on a lock: its grant id, its lock id and the grantee, plus a mutable display
 * index. Grants sort by lock id and then grant id. Extra details come from the DataManager
 * singleton rather than being stored here, and the nested ExtraInfo is filled field by field
 * through its set methods.
 */
package com.velnotix.elocsdk.data;

public class Grant implements Comparable<Grant>
{
    private final long grantId;
    private final int lockId;
    /**
     * The only mutable field; it plays no part in equals, hashCode or compareTo.
     */
    private int index;
    private final String grantTo;

    Grant(long grantId, int lockId, String grantTo) {
        this.grantId = grantId;
        this.lockId = lockId;
        this.grantTo = grantTo;
    }

    public long getGrantId() {
        return grantId;
    }

    public int getLockId() {
        return lockId;
    }

    public String getGrantTo() {
        return grantTo;
    }

    /**
     * Returns null while no DataManager instance exists.
     */
    public ExtraInfo getExtraInfo() {
        DataManager manager = DataManager.getInstance();
        return manager == null ? null : manager.getExtraInfo(this);
    }

    /**
     * Orders by lockId first and then by grantId ascending. The grant ids are compared rather than
     * subtracted, because their long difference could not be returned as an int.
     */
    @Override
    public int compareTo(Grant other) {
        if (lockId != other.lockId) {
            return lockId - other.lockId;
        }
        return grantId != other.grantId ? grantId > other.grantId ? 1 : -1 : 0;
    }

    /**
     * Identity rests on grantId alone, so two Grants with the same id are equal even if their
     * lockId or grantTo differ.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Grant && ((Grant)obj).grantId == grantId;
    }

    /**
     * Folds the 64-bit id into 32 bits by XORing its high half into its low half, which matches
     * equals because it uses grantId only.
     */
    @Override
    public int hashCode() {
        return (int) (grantId ^ (grantId >>> 32));
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Details of one grant, filled through the set overloads using keys such as "start_at" or
     * "count".
     */
    public static class ExtraInfo
    {
        private String startAt;
        private String endAt;
        private long totalCount;
        private String msg;
        private String createdAt;
        private String updatedAt;
        private String filters;

        ExtraInfo() {
        }

        ExtraInfo(String startAt, String endAt, long totalCount, String msg, String createdAt, String updatedAt, String filters) {
            this.startAt = startAt;
            this.endAt = endAt;
            this.totalCount = totalCount;
            this.msg = msg;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.filters = filters;
        }

        /**
         * Keys it does not list are ignored; "count" is numeric and goes through the long overload
         * instead.
         */
        void set(String key, String value) {
            switch (key) {
                case "start_at":
                    startAt = value;
                    break;
                case "end_at":
                    endAt = value;
                    break;
                case "msg":
                    msg = value;
                    break;
                case "created_at":
                    createdAt = value;
                    break;
                case "updated_at":
                    updatedAt = value;
                    break;
                case "filters":
                    filters = value;
                    break;
            }
        }
        void set(String key, long value) {
            switch (key) {
                case "count":
                    totalCount = value;
                    break;
            }
        }

        public String getStartAt() {
            return startAt;
        }

        public String getEndAt() {
            return endAt;
        }

        public long getTotalCount() {
            return totalCount;
        }

        public String getMsg() {
            return msg;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public String getFilters() {
            return filters;
        }
    }
}
