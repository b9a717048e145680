/*
 * Reads the running system version from the web application's /.autoupdate resource, taking the
 * whole content as the version string, and returns absent when that resource does not exist.
 */
package com.valdador.autoupdate.plusworkflow.update.system;

import com.google.common.base.Optional;

import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletContext;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SystemVersionResolver {

    @Autowired
    private ServletContext context;

    @SneakyThrows
    public Optional<String> get(){
        final URL resource;
        if((resource = context.getResource("/.autoupdate")) != null){
            UrlResource res = new UrlResource(resource);
            try(InputStream in = res.getInputStream()){
                final String version = IOUtils.toString(in);
                // Blank or whitespace-only content makes hasText throw IllegalArgumentException
                // rather than return absent; the content is not trimmed, so a trailing newline
                // stays in the version.
                Assert.hasText(version);
                return Optional.of(version);
            }
        }
        return Optional.absent();
    }
}
