/*
 * Spring Boot calls run once the application context has started. run lists the XML files directly
 * in the classpath mapper folder and publishes their names in the static mapperList. Until then
 * mapperList is the empty list from its initializer.
 */
package com.torrara.api.component;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
public class SysComponent implements CommandLineRunner {

    public static List<String> mapperList = new ArrayList<>();
    private String mapperDirection = "classpath:mapper/*.xml";

    @Override
    public void run(String... args) throws Exception {
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        // The * matches file names in that one folder only, not in subfolders.
        Resource[] resources = resolver.getResources(mapperDirection);

        List<String> fileNames = new ArrayList<>();
        for (Resource resource : resources) {
            // getFilename returns the bare name without its folder path.
            fileNames.add(resource.getFilename());
        }

        // This assigns a new list instead of filling the old one, so a reference taken before run
        // still sees the empty list.
        mapperList = fileNames;
    }
}
