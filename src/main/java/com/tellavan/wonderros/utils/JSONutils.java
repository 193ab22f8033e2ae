/*
 * Builds the JSON text of ROS service-call requests and returns it as a string for the caller to
 * send; no method sends anything itself. Thirteen methods fill a JSONObject and serialize it, and
 * six join string pieces by hand into the same op/service/args shape. Service paths are formed as
 * "/" plus an id or name, in many cases followed by an action such as enter, exit, heartbeat or
 * set_running. Every JSONObject-based method logs its text under the tag tellavan3 and returns an
 * empty string if building throws. No state is shared, so calls can be made in any order.
 */
package com.tellavan.wonderros.utils;

import android.util.Log;

import org.json.JSONObject;

public class JSONutils {
    /**
     * 进入ROS服务节点
     */
    public static String modeEnter(String Model_id) {
        // str stays empty unless serialization succeeds, so any exception thrown while building
        // leaves the caller with "".
        String str = "";
        // The id is spliced in unchanged: "arm" gives "/arm/enter", and a null id gives
        // "/null/enter".
        String service = "/" + Model_id + "/enter";
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", service);
            JSONObject args = new JSONObject();
            // An empty args object is still attached, so the output carries "args":{} rather than
            // omitting the key.
            object.put("args", args);
            // The same text goes to standard output and to the Android log.
            System.out.println(object.toString());
            str = object.toString();
            Log.i("tellavan3",object.toString());
        } catch (Exception e) {

        }
        return str;
    }

    /**
     * 调用 /app/enter，附带整数数据
     */
    public static String modeEnterData(int data) {
        String str = "";
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            // The path is fixed to /app/enter with no model id; data 3 serializes as
            // "args":{"data":3}.
            object.put("service", "/app/enter");
            JSONObject args = new JSONObject();
            args.put("data", data);
            object.put("args", args);
            System.out.println(object.toString());
            str = object.toString();
            Log.i("tellavan3",object.toString());
        } catch (Exception e) {
        }
        return str;
    }


    /**
     * 获取所有颜色名称
     */
    public static String get_color_list_data(String Model_id) {
        String str = "";
        // For id "arm" this targets /arm/get_all_color_name with empty args.
        String service = "/" + Model_id + "/get_all_color_name";

        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", service);
            JSONObject args = new JSONObject();
            object.put("args", args);

            System.out.println(object.toString());
            str = object.toString();
            Log.i("tellavan3",object.toString());

        } catch (Exception e) {
        }
        return str;
    }


    /**
     * Queries /<Model_id>/get_range for one color; JSONObject escapes color_name when serializing,
     * and a null color_name removes the key, leaving "args":{}.
     */
    public static String get_color_threshold_data(String Model_id,String color_name) {
        String str = "";
        String service = "/" + Model_id + "/get_range";

        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", service);
            JSONObject args = new JSONObject();
            args.put("color_name", color_name);
            object.put("args", args);

            System.out.println(object.toString());
            str = object.toString();
            Log.i("tellavan3",object.toString());

        } catch (Exception e) {
        }
        return str;
    }


    /**
     * Unlike the other methods, op comes from the caller and no args key is written.
     */
    public static String send(String op,String name) {
        String str = "";
        // Only a leading slash is added, so name "app/enter" gives "/app/enter"; the name must
        // hold the whole path after that slash.
        String service = "/" + name ;
        try {
            JSONObject object = new JSONObject();
            object.put("op", op);
            object.put("service", service);
            str = object.toString();
            Log.i("tellavan3",object.toString());
        } catch (Exception e) {

        }
        return str;
    }


    /**
     * data 作为原始 JSON 值插入
     */
    public static String send_data(String op,String name,String data) {
        // data goes in unquoted, so it must already be JSON text: "5" gives "data":5 and "true"
        // gives "data":true. None of the three strings is escaped.
        return  "{\"op\":\""+op+"\"" +","+"\"service\":\""+ "/" + name +"\""+","+
                "\"args\":{\"data\":"+data+"}}";
    }

    /**
     * Calls the service "/"+name with a boolean as its data argument.
     */
    public static String sendDataBoolean(String name,boolean data) {
        // Java renders the boolean as true or false, both valid JSON literals, so it needs no
        // quotes.
        return  "{\"op\":\"call_service\",\"service\":\"/"+name+"\",\"args\":{\"data\":"+data+"}}";
    }

    /**
     * Regroups the six bounds into min [L_min,A_min,B_min] and max [L_max,A_max,B_max] for
     * /lab_config_manager/change_range; L 0..255, A 10..20, B 30..40 give min [0,10,30] and max
     * [255,20,40].
     */
    public static String change_color_value(int L_min,int L_max,int A_min,int A_max,int B_min,int B_max) {
        return  "{\"op\":\"call_service\",\"service\": \"/lab_config_manager/change_range\"," +
                "\"args\":{\"min\":["+L_min+","+A_min+","+B_min+"],\"max\":["+L_max+","+A_max+","+B_max+"]}}";
    }

    /**
     * Sends color_name to /lab_config_manager/stash_range as a quoted JSON string, without
     * escaping.
     */
    public static String save1_color_threshold_data(String color_name) {
        return  "{\"op\":\"call_service\",\"service\": \"/lab_config_manager/stash_range\"," +
                "\"args\":{\"color_name\":\""+color_name+"\"}}";
    }

    /**
     * Takes no input: a fixed request to /lab_config_manager/save_to_disk with empty args.
     */
    public static String save2_color_threshold_data() {
        return  "{\"op\":\"call_service\",\"service\": \"/lab_config_manager/save_to_disk\"," +
                "\"args\":{}}";
    }



    /**
     * data 作为字符串值插入
     */
    public static String object_tracking_data(String op,String name,String data) {
        // Same as send_data, except data is wrapped in quotes and becomes a JSON string; it is
        // still not escaped.
        return  "{\"op\":\""+op+"\"" +","+"\"service\":\""+ "/" + name +"\""+","+
                "\"args\":{\"data\":\""+data+"\"}}";
    }

    /**
     *  退出 ROS 服务节点
     */
    public static String modeExit(String Model_id) {
        String str = "";
        // Same request shape as modeEnter, with /exit in place of /enter.
        String service = "/" + Model_id + "/exit";
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", service);
            JSONObject args = new JSONObject();
            object.put("args", args);
            System.out.println(object.toString());
            str = object.toString();
            Log.i("tellavan3", object.toString());
        } catch (Exception e) {
        }
        return str;
    }


    /**
     * 发送心跳包
     */
    public static String sendHeartBeat(String modelID) {
        String str = "";
        // modelID "arm" targets /arm/heartbeat.
        String service = "/" + modelID + "/heartbeat";
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", service);
            JSONObject args = new JSONObject();
            // The heartbeat always carries data true; only the service path varies with modelID.
            args.put("data", true);
            object.put("args", args);
            Log.i("tellavan3", object.toString());
            str = object.toString();
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * 发送 /app 心跳包
     */
    public static String sendShareHeartBeat() {
        String str = "";
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            // Fixed /app path, so this heartbeat does not depend on any model id.
            object.put("service", "/app/heartbeat");
            JSONObject args = new JSONObject();
            args.put("data", true);
            object.put("args", args);
            Log.i("tellavan3", object.toString());
            str = object.toString();
        } catch (Exception e) {
        }
        return str;
    }



    /**
     * 触发运行 / 停止
     */
    public static String sendRunning(String modelID,boolean isrunning) {
        String service = "/" + modelID + "/set_running";
        String str = "";
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", service);
            JSONObject args = new JSONObject();
            // Both branches write the flag's own value, so data is exactly isrunning.
            if (isrunning) {
                args.put("data", true);
            } else {
                args.put("data", false);
            }
            object.put("args", args);
            System.out.println(object.toString());
            Log.i("tellavan3", object.toString());
            str = object.toString();
        } catch (Exception e) {
        }
        return str;
    }



    /**
     * 以整数模式触发运行
     */
    public static String sendRunningMode(String modelID,int mode) {
        // Same set_running service as sendRunning, but data is an int: mode 2 yields "data":2.
        String service = "/" + modelID + "/set_running";
        String str = "";
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", service);
            JSONObject args = new JSONObject();
            args.put("data", mode);
            object.put("args", args);
            System.out.println(object.toString());
            Log.i("tellavan3", object.toString());
            str = object.toString();
        } catch (Exception e) {
        }
        return str;
    }

    public static String sendTargetColor(String Model_ID,double X,double Y) {
        String service = "/" + Model_ID + "/set_target_color";
        String str = "";
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", service);
            JSONObject args = new JSONObject();
            // args is attached before its data key is set; the data still appears because
            // JSONObject keeps the args object itself and serializes it only at toString.
            object.put("args", args);
            JSONObject point = new JSONObject();
            // X 0.5 and Y 0.25 give "args":{"data":{"x":0.5,"y":0.25}}; a NaN or infinite
            // coordinate makes put throw, so "" is returned.
            point.put("x", X);
            point.put("y", Y);
            args.put("data", point);
            Log.i("tellavan3", object.toString());
            str = object.toString();
        } catch (Exception e) {
        }
        return str;
    }

    public static String getTargetColor(String Model_ID) {
        // Query with empty args; only Model_ID selects the service.
        String service = "/" + Model_ID + "/get_target_color";
        String str = "";
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", service);
            JSONObject args = new JSONObject();
            object.put("args", args);
            Log.i("tellavan3", object.toString());
            str = object.toString();
        } catch (Exception e) {
        }
        return str;
    }

    public static String sendColorThreshold(String Model_ID,double threshold) {
        String service = "/" + Model_ID + "/set_threshold";
        String str = "";
        try {
            JSONObject object = new JSONObject();
            object.put("op", "call_service");
            object.put("service", service);
            JSONObject args = new JSONObject();
            // A NaN or infinite threshold makes put throw, so the method returns the empty string.
            args.put("data", threshold);
            object.put("args", args);
            Log.i("tellavan3", object.toString());
            str = object.toString();
        } catch (Exception e) {
        }
        return str;
    }
}
