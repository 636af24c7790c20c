/*
 * Maps small integer codes, starting at 1, to constant names and indexes. It also serves as a
 * Kotlin function that picks the first of an array of resolved addresses. registrationStateName
 * and errorCodeName return the string "null" for unknown codes. normalize, toIndex and
 * breadcrumbTypeName instead throw a NullPointerException through throw null.
 */
package bugsnag;

import java.net.InetAddress;

import util.ResultCodes;

import kotlin.jvm.functions.Function1;

public final class ErrorMapper implements Function1 {

    public static final ErrorMapper INSTANCE = new ErrorMapper();

    /**
     * Only 1 and 2 pass through unchanged; any other value throws.
     */
    public static int normalize(int i) {
        switch (i) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                throw null;
        }
    }

    public static String registrationStateName(int i) {
        switch (i) {
            case 1:
                return "ATTEMPT_MIGRATION";
            case 2:
                return "NOT_GENERATED";
            case 3:
                return "UNREGISTERED";
            case 4:
                return "REGISTERED";
            case 5:
                return "REGISTER_ERROR";
            default:
                return "null";
        }
    }

    public static String errorCodeName(int i) {
        switch (i) {
            case 1:
                return "NO_ERROR";
            case 2:
                return "PROTOCOL_ERROR";
            case 3:
                return "INTERNAL_ERROR";
            case 4:
                return "FLOW_CONTROL_ERROR";
            case 5:
                return "REFUSED_STREAM";
            case 6:
                return "CANCEL";
            case 7:
                return "COMPRESSION_ERROR";
            case 8:
                return "CONNECT_ERROR";
            case 9:
                return "ENHANCE_YOUR_CALM";
            case 10:
                return "INADEQUATE_SECURITY";
            case 11:
                return "HTTP_1_1_REQUIRED";
            default:
                return "null";
        }
    }

    /**
     * Codes 1 to 4 map to 0 to 3, then codes 5 to 11 jump to 7 to 13, skipping indexes 4 to 6; for
     * example, code 5 gives 7.
     */
    public static int toIndex(int i) {
        switch (i) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 7;
            case 6:
                return 8;
            case 7:
                return 9;
            case 8:
                return 10;
            case 9:
                return 11;
            case 10:
                return 12;
            case 11:
                return 13;
            default:
                throw null;
        }
    }

    /**
     * Passes 11 to ResultCodes.values, the same number of codes that errorCodeName names.
     */
    public static int[] defaultValues() {
        return ResultCodes.values(11);
    }

    /**
     * Codes 1 to 8 give the lowercase breadcrumb type names; for example, 4 gives navigation.
     */
    public static String breadcrumbTypeName(int i) {
        switch (i) {
            case 1:
                return "error";
            case 2:
                return "log";
            case 3:
                return "manual";
            case 4:
                return "navigation";
            case 5:
                return "process";
            case 6:
                return "request";
            case 7:
                return "state";
            case 8:
                return "user";
            default:
                throw null;
        }
    }

    // Picks the first of the resolved addresses
    @Override
    public Object invoke(Object o) {
        // An empty array makes the index throw ArrayIndexOutOfBoundsException, and a non-array
        // argument fails the cast.
        InetAddress[] addresses = (InetAddress[]) o;
        return addresses[0];
    }
}
