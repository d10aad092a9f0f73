package jp.velvero.rebirth.resources;

public final class R
{
    public static final class drawable
    {
        public static final int ic_stat_notify_icon=0x7f050015;
        public static final int ic_stat_notify_logo=0x7f050016;
    }
}
