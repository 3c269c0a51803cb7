/*
 * Holds two URL strings as instance fields; the first is a template whose four %s slots take
 * username, password, device ID and device model in order.
 */
package com.eltatia.tunnel.utils;

import io.michaelrocks.paranoid.Obfuscate;

@Obfuscate
public class api {

    public String ex_api_url = "https://api.example/api/ohngeashi9/auth?username=%s&password=%s&device_id=%s&device_model=%s";

    public String data_url = "https://config.example/uploads/json/f0538a9ca2dfd8d875e7.json";


}
