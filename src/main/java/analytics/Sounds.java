/*
 * One shared SoundPlayer, built on class load, reachable through three aliases.
 */
package analytics;

public abstract class Sounds {
    public static final SoundPlayer soundPlayer = new SoundPlayer();
    public static final SoundPlayer instance = soundPlayer;
    public static final SoundPlayer player = soundPlayer;
}
