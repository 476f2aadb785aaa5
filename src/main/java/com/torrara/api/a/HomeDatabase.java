/*
 * Database subclass that passes connection settings to its parent and adds a home string,
 * initialised to "home", with Lombok accessors.
 */
package com.torrara.api.a;

import com.torrara.api.entity.Database;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HomeDatabase extends Database {

    private String home = "home";

    public HomeDatabase(String dbUrl, String username, String password) {
        super(dbUrl, username, password);
    }

}
