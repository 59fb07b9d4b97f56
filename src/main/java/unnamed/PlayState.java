package unnamed;

/**
 * The player's preparation state (0 preparing, 1 prepared, 2 error) and its error retry count.
 */
public class PlayState {
    public int state;
    public int retryCount;

    public void setState(int state) {
        this.state = state;
    }

    public boolean isPrepared() {
        return state == 1;
    }
}
