package com.torrara.api.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Database {

    private String ip;
    private String port;
    private String db;
    private String username;
    private String password;

    public Database(String ip, String port, String db, String username, String password) {
        this.ip = ip;
        this.port = port;
        this.db = db;
        this.username = username;
        this.password = password;
    }

    // url is written as db.url is: "host:port/database"
    public Database(String url, String username, String password) {
        this(url.split(":")[0], url.split(":")[1].split("/")[0], url.split(":")[1].split("/")[1], username, password);
    }

    // The driver is fixed by DBManager; it is taken for the callers' sake only
    public Database(String url, String username, String password, String driver) {
        this(url, username, password);
    }
}
