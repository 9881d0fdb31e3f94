/*
 * Serializable holder for one listed song or shop item, with a plain getter and setter per field,
 * so instances can be filled field by field and passed in Intent extras or Bundles. No field is
 * checked or derived: each value is stored and returned as supplied.
 */
package com.mirira.happysongs.model;

import java.io.Serializable;

/**
 * One song or shop item as the server lists it; field names are the JSON names.
 */
public class SongEntity implements Serializable {
    private int conid;
    private int catid;
    private String title;
    private String intro;
    private String pic_s;
    private String pic_sh;
    private String pic_b;
    private String pic_bh;
    private String playurl;
    private String playurl_h;
    private int star;
    private int hits;
    /**
     * vip_type is text while song_type is an int, so the first is compared with equals and the
     * second with ==.
     */
    private String vip_type;
    private int song_type;
    /**
     * A long, so values beyond the int range fit; it reads 0 when never set.
     */
    private long createDate;

    public int getConid() {
        return conid;
    }

    public void setConid(int conid) {
        this.conid = conid;
    }

    public int getCatid() {
        return catid;
    }

    public void setCatid(int catid) {
        this.catid = catid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getPic_s() {
        return pic_s;
    }

    public void setPic_s(String pic_s) {
        this.pic_s = pic_s;
    }

    public String getPic_sh() {
        return pic_sh;
    }

    public void setPic_sh(String pic_sh) {
        this.pic_sh = pic_sh;
    }

    public String getPic_b() {
        return pic_b;
    }

    public void setPic_b(String pic_b) {
        this.pic_b = pic_b;
    }

    public String getPic_bh() {
        return pic_bh;
    }

    public void setPic_bh(String pic_bh) {
        this.pic_bh = pic_bh;
    }

    public String getPlayurl() {
        return playurl;
    }

    public void setPlayurl(String playurl) {
        this.playurl = playurl;
    }

    public String getPlayurl_h() {
        return playurl_h;
    }

    public void setPlayurl_h(String playurl_h) {
        this.playurl_h = playurl_h;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }

    public String getVip_type() {
        return vip_type;
    }

    public void setVip_type(String vip_type) {
        this.vip_type = vip_type;
    }

    public int getSong_type() {
        return song_type;
    }

    public void setSong_type(int song_type) {
        this.song_type = song_type;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
}
