/*
 * Serializable holder for the account and baby profile. UserSession stores it as its single row
 * and returns it from getCurrentUser, and the account tests compare getMobile with the number they
 * just registered. Each field has a plain getter and setter with no checks, so the object holds
 * exactly what the reply or the stored row supplied.
 */
package com.mirira.happysongs.model;

import java.io.Serializable;

/**
 * The account and baby profile the server returns; field names are the JSON names.
 */
public class UserEntity implements Serializable {
    /**
     * uid is the only int and every other field is a String, so an absent uid reads 0 while any
     * other absent field reads null.
     */
    private int uid;
    private String mobile;
    private String username;
    private String nikename;
    private String password;
    private String email;
    private String last_ip;
    /**
     * last_login, create_time, vip_time, vip_time2 and baby_birth are plain text; nothing here
     * parses them or enforces a format.
     */
    private String last_login;
    private String create_ip;
    private String create_time;
    private String appname;
    /**
     * point, vip and sign_days are Strings too, so a caller treating them as numbers must parse
     * them, and Integer.parseInt throws on null or non-numeric text.
     */
    private String point;
    private String vip;
    private String vip_time;
    private String vip_time2;
    private String baby_name;
    private String baby_birth;
    private String baby_sex;
    private String baby_nikename;
    private String avater;
    private String sign_days;

    public int getUid() {
        return uid;
    }

    /**
     * Any int is accepted, including 0 or negatives; nothing here ties the value to a stored user.
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNikename() {
        return nikename;
    }

    public void setNikename(String nikename) {
        this.nikename = nikename;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLast_ip() {
        return last_ip;
    }

    public void setLast_ip(String last_ip) {
        this.last_ip = last_ip;
    }

    public String getLast_login() {
        return last_login;
    }

    public void setLast_login(String last_login) {
        this.last_login = last_login;
    }

    public String getCreate_ip() {
        return create_ip;
    }

    public void setCreate_ip(String create_ip) {
        this.create_ip = create_ip;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getVip_time() {
        return vip_time;
    }

    public void setVip_time(String vip_time) {
        this.vip_time = vip_time;
    }

    public String getVip_time2() {
        return vip_time2;
    }

    public void setVip_time2(String vip_time2) {
        this.vip_time2 = vip_time2;
    }

    public String getBaby_name() {
        return baby_name;
    }

    public void setBaby_name(String baby_name) {
        this.baby_name = baby_name;
    }

    public String getBaby_birth() {
        return baby_birth;
    }

    public void setBaby_birth(String baby_birth) {
        this.baby_birth = baby_birth;
    }

    public String getBaby_sex() {
        return baby_sex;
    }

    public void setBaby_sex(String baby_sex) {
        this.baby_sex = baby_sex;
    }

    public String getBaby_nikename() {
        return baby_nikename;
    }

    public void setBaby_nikename(String baby_nikename) {
        this.baby_nikename = baby_nikename;
    }

    public String getAvater() {
        return avater;
    }

    public void setAvater(String avater) {
        this.avater = avater;
    }

    public String getSign_days() {
        return sign_days;
    }

    public void setSign_days(String sign_days) {
        this.sign_days = sign_days;
    }
}
