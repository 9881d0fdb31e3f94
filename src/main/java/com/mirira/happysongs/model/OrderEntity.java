/*
 * Plain mutable holder for one order, with a getter and setter per field and no checks, so
 * whatever the source supplies, null included, is stored and returned as is.
 */
package com.mirira.happysongs.model;

/**
 * One bought goods of a user; create_at is "yyyy-MM-dd HH:mm:ss".
 */
public class OrderEntity {
    private int id;
    private int uid;
    private int goods_id;
    private String goods_name;
    private String order_id;
    /**
     * Held as text rather than a number, so callers compare it as a String.
     */
    private String status;
    private String payment;
    private String source;
    /**
     * Only the text is stored here and nothing parses it, so a caller that needs a date must parse
     * it with the pattern in the class comment.
     */
    private String create_at;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(int goods_id) {
        this.goods_id = goods_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCreate_at() {
        return create_at;
    }

    public void setCreate_at(String create_at) {
        this.create_at = create_at;
    }
}
