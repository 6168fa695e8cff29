/*
 * Runnable that lets a MainActivity post one of thirty static handlers, postedTask0 through
 * postedTask29, by number. run calls the chosen handler with the stored activity and does nothing
 * else.
 */
package com.torrato.ddz;

public final class MainActivityTask implements Runnable {
        /**
         * Handler number: 0 to 28 select the handler with that number, and any other value selects
         * postedTask29.
         */
        public final int action;
        /**
         * Passed to the handler as its only argument, and held by this task for as long as the
         * task itself is reachable.
         */
        public final MainActivity activity;

        /**
         * Stores both values without checks. An out-of-range action is not rejected here; it lands
         * on the default branch when run.
         */
        public MainActivityTask(int i, MainActivity mainActivity) {
                this.action = i;
                this.activity = mainActivity;
        }

        @Override // java.lang.Runnable
        public final void run() {
                // Each case returns right after its handler, so exactly one handler runs per call,
                // and running the same task twice calls it twice.
                switch (this.action) {
                        case 0:
                                MainActivity.postedTask0(this.activity);
                                return;
                        case 1:
                                MainActivity.postedTask1(this.activity);
                                return;
                        case 2:
                                MainActivity.postedTask2(this.activity);
                                return;
                        case 3:
                                MainActivity.postedTask3(this.activity);
                                return;
                        case 4:
                                MainActivity.postedTask4(this.activity);
                                return;
                        case 5:
                                MainActivity.postedTask5(this.activity);
                                return;
                        case 6:
                                MainActivity.postedTask6(this.activity);
                                return;
                        case 7:
                                MainActivity.postedTask7(this.activity);
                                return;
                        case 8:
                                MainActivity.postedTask8(this.activity);
                                return;
                        case 9:
                                MainActivity.postedTask9(this.activity);
                                return;
                        case 10:
                                MainActivity.postedTask10(this.activity);
                                return;
                        case 11:
                                MainActivity.postedTask11(this.activity);
                                return;
                        case 12:
                                MainActivity.postedTask12(this.activity);
                                return;
                        case 13:
                                MainActivity.postedTask13(this.activity);
                                return;
                        case 14:
                                MainActivity.postedTask14(this.activity);
                                return;
                        case 15:
                                MainActivity.postedTask15(this.activity);
                                return;
                        case 16:
                                MainActivity.postedTask16(this.activity);
                                return;
                        case 17:
                                MainActivity.postedTask17(this.activity);
                                return;
                        case 18:
                                MainActivity.postedTask18(this.activity);
                                return;
                        case 19:
                                MainActivity.postedTask19(this.activity);
                                return;
                        case 20:
                                MainActivity.postedTask20(this.activity);
                                return;
                        case 21:
                                MainActivity.postedTask21(this.activity);
                                return;
                        case 22:
                                MainActivity.postedTask22(this.activity);
                                return;
                        case 23:
                                MainActivity.postedTask23(this.activity);
                                return;
                        case 24:
                                MainActivity.postedTask24(this.activity);
                                return;
                        case 25:
                                MainActivity.postedTask25(this.activity);
                                return;
                        case 26:
                                MainActivity.postedTask26(this.activity);
                                return;
                        case 27:
                                MainActivity.postedTask27(this.activity);
                                return;
                        case 28:
                                MainActivity.postedTask28(this.activity);
                                return;
                        // Catches 29 and also negatives and values above 29, so an unexpected
                        // number runs postedTask29 instead of failing.
                        default:
                                MainActivity.postedTask29(this.activity);
                                return;
                }
        }
}
