/*
 * Collects the intent action and extra names shared by the cast service and its callers. Each is
 * built from the application id, so it is unique to this app build. Action and Extra are inner
 * classes holding only constants, read as Common.Action.X and Common.Extra.X.
 */
package com.quadator.kneura;

public class Common {
    private static final String base = BuildConfig.APPLICATION_ID;
    // Signature permission that a sender of these broadcasts must hold, so only this app can send them.
    public static final String PERMISSION = base + ".permission.CAST_BROADCAST";

    public class Action {
        /**
         * Private prefix; every action name below appends a suffix to it.
         */
        private static final String action = base + ".action";  //com.quadator.kneura.thinker.action

        /**
         * Only this action is public; the others are package-private.
         */
        public static final String START_CAST_SCREEN = action + ".start_cast_screen"; //com.quadator.kneura.thinker.action.start_cast_screen
        static final String STOP_CAST = action + ".stop_cast";    //com.quadator.kneura.thinker.action.stop_cast
        static final String NOTICE_CONNECT = action + ".notice_connect"; //com.quadator.kneura.thinker.action.notice_connect
        static final String NOTICE_DISCONNECT = action + ".notice_disconnect";    //com.quadator.kneura.thinker.action.notice_disconnect
        static final String NOTICE_NEED_PASSWORD = action + ".notice_need_password"; //com.quadator.kneura.thinker.action.notice_need_password
        static final String NOTICE_CONNECT_FAIL = action + ".notice_connect_fail";    //com.quadator.kneura.thinker.action.notice_connect_fail
        static final String NOTICE_NETWORK_FAIL = action + ".notice_network_fail";    //com.quadator.kneura.thinker.action.notice_network_fail
        static final String EXIT_SERVICE = action + ".exit_cast"; // com.quadator.kneura.thinker.action.exit_cast
    }

    public class Extra {
        /**
         * These keys are read from the START_CAST_SCREEN intent; SELECT_RECEIVER_IP_ADDR is also
         * put on the need-password notice.
         */
        private static final String extra = base + ".extra";
        public static final String RESULT_CODE = extra + ".result_code";
        public static final String DATA = extra + ".data";
        public static final String SELECT_RECEIVER = extra + ".select_receiver";
        public static final String SELECT_RECEIVER_PASSWORD = extra + ".select_receiver_password";
        public static final String SELECT_RECEIVER_IP_ADDR = extra + ".select_receiver_ip_address";
    }
}
