/*
 * Holds the app's custom permission name as a string constant.
 */
package jp.velvero.rebirth;

public final class Manifest
{
    public static final class permission
    {
        public static final String dev="jp.velvero.rebirth.dev";
    }
}
