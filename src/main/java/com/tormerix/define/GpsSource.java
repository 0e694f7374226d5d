/*
 * Holds one location fix and its address details, filled from an Android Intent's string extras by
 * initGps and read back through getters or toString. initGps reads each extra by its key. String
 * fields become null when an extra is absent. The three int fields fall back to 9999 and go
 * through Integer.parseInt.
 */
package com.tormerix.define;

import android.content.Intent;

public class GpsSource {
    /**
     * Latitude and longitude are stored as the text received, with no parsing or range check.
     */
    private String latitude;//纬度 ok
    private String lontitude;//经度 ok
    private String time;
    private String radius;
    private String locationType;
    private String msg;
    /**
     * 9999 here either came from the extra itself or stands for a missing extra; initGps does not
     * tell the two apart.
     */
    private int errorCode;//错误码
    private int CountryCode;//国家码
    private String Country;//国家
    private String province;//省份
    private int CityCode;//城市编码
    private String city;//城市
    private String District;//区
    private String Street;//街道
    private String addr;//地址信息方便阅读
    private String addrDescribe;//地址描述
    private String Poi;//POI
    private String describe;//位置语义化描述
    /**
     * Requires a non-null Intent. getStringExtra yields null for a missing key or a non-String
     * extra, so any absent value overwrites its field with null rather than keeping the old one.
     */
    public void initGps(Intent data){
        // addr and Country are read into locals here but stored only after the integer parses. If
        // a parse throws, these two fields keep their old values, while locationType, latitude,
        // time, radius and msg have already been updated.
        String addr = data.getStringExtra("addr");//getAddrStr
        setLocationType(data.getStringExtra("locationType"));//LocationType
        String Country=data.getStringExtra("Country");
        setLatitude(data.getStringExtra("latitude"));//Latitude
        setLontitude(data.getStringExtra("lontitude"));//Longitude
        setTime(data.getStringExtra("time"));//aTime
        setRadius(data.getStringExtra("radius"));//Radius
        setMsg(data.getStringExtra("msg"));//MsgCode
        String errorCodes = data.getStringExtra("errorCode");
        // A missing code becomes "9999" before parsing, so the field gets 9999. A present but
        // non-numeric value such as "abc" makes Integer.parseInt throw NumberFormatException,
        // which this method does not catch.
        if(errorCodes == null)errorCodes = "9999";
        this.setErrorCode(Integer.parseInt(errorCodes));//ErrorCode
        String countryCode = data.getStringExtra("countryCode");
        if(countryCode == null)countryCode = "9999";
        this.setCountryCode(Integer.parseInt(countryCode));//CountryCode
        this.setCountry(Country);//Country
        // Same fallback as errorCode and countryCode. The key is all lowercase, and extra keys are
        // case-sensitive.
        String citycode = data.getStringExtra("citycode");
        if(citycode == null)citycode = "9999";
        this.setCityCode(Integer.parseInt(citycode));//CityCode
        this.setCity(data.getStringExtra("city"));//City
        // District, Street, Province, Describe and Poi are capitalised keys. "Describe" fills
        // addrDescribe, while the lowercase "describe" at the end fills describe, so they are two
        // separate extras.
        this.setDistrict(data.getStringExtra("District"));//District
        this.setStreet(data.getStringExtra("Street"));//Street
        this.setAddr(addr);//addrFinish
        this.setProvince(data.getStringExtra("Province"));//Province
        this.setAddrDescribe(data.getStringExtra("Describe"));//Describe
        this.setPoi(data.getStringExtra("Poi"));//Poi
        this.setDescribe(data.getStringExtra("describe"));
    }
    public void setLocationType(String  locationType){
        this.locationType = locationType;
    }
    public String  getLocationType(){
        return  this.locationType;
    }
    public String getLatitude() {
        return latitude;
    }
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
    public String getLontitude() {
        return lontitude;
    }
    public void setLontitude(String lontitude) {
        this.lontitude = lontitude;
    }
    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time = time;
    }
    public String getRadius() {
        return radius;
    }
    public void setRadius(String radius) {
        this.radius = radius;
    }
    public String getMsg() {
        return msg;
    }
    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // Concatenation prints unset text fields as null and ints as numbers. After initGps on an
        // Intent with no extras, this shows errorCodes=9999, CountryCode=9999, CityCode=9999 and
        // null for every text field.
        return "GpsSource [latitude=" + latitude + ", lontitude=" + lontitude
                + ",locationType="+locationType
                + ", time=" + time + ", radius=" + radius
                + ", errorCodes=" +errorCode +", CountryCode="+CountryCode+", Country="+Country
                + ", province=" + province +", CityCode=" +CityCode +", city="+ city
                 + ", District=" + District
                + ", Street=" + Street +", addr=" +addr +", addrDescribe=" +addrDescribe
                + ", Poi=" +Poi +", describe=" +describe
                + ", msg=" + msg + "]";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(int countryCode) {
        CountryCode = countryCode;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getCityCode() {
        return CityCode;
    }

    public void setCityCode(int cityCode) {
        CityCode = cityCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return District;
    }

    public void setDistrict(String district) {
        District = district;
    }

    public String getStreet() {
        return Street;
    }

    public void setStreet(String street) {
        Street = street;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getAddrDescribe() {
        return addrDescribe;
    }

    public void setAddrDescribe(String addrDescribe) {
        this.addrDescribe = addrDescribe;
    }

    public String getPoi() {
        return Poi;
    }

    public void setPoi(String poi) {
        Poi = poi;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }


}
