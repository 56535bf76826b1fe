/**
 * Waits five seconds after starting, prepares game services, then, when isEnabled(1) holds, shows
 * one ranking picked by GameCore.variant; unlisted variants take the default and show ranking 1.
 */
class StartupThread extends Thread {

    StartupThread(GameCore gc) {
    }

    @Override
    public void run() {
        try {
            sleep(5000L);
        } catch (Exception e) {
        }
        GameServices.prepare();
        if (GameServices.isEnabled(1)) {
            // pick the ranking set that matches the game variant
            switch (GameCore.variant) {
                default:
                case 0x60:
                    GameServices.showRanking(1);
                    break;
                case 0x30:
                    GameServices.showRanking(2);
                    break;
                case 0x50:
                    GameServices.showRanking(4);
                    break;
                case 0x20:
                    // Stages 1, 2 and 3 map to rankings 6, 7 and 8, then repeat; stage 4 gives 6 +
                    // (3 % 3) = 6.
                    GameServices.showRanking(6 + ((GameCore.stage - 1) % 3));
                    break;
                case 4:
                    GameServices.showRanking(3);
                    break;
                case 7:
                    GameServices.showRanking(5);
                    break;
            }
        }
    }
}
