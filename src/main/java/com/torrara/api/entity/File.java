package com.torrara.api.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class File {

    private String name;
    private String url;
    // What the upload answered; its data stands for the file where there is no url
    private Response response;

    @Getter
    @Setter
    public static class Response {

        private String data;
    }
}
