package com.valdador.autoupdate.plusworkflow;

import com.valdador.autoupdate.patcher.Context;

import java.io.File;

import javax.servlet.ServletContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * The class the host starts. The host hands in the plugin's Plugin and PluginStore, the
 * PluginFramework and its ServletContext.
 */
@Configuration
@ComponentScan
@EnableAsync
public class AutoUpdateConfiguration {

    /**
     * The patcher works on the system root, which is the servlet context's root.
     */
    @Bean
    public Context patcherContext(ServletContext servletContext) {
        return new Context(new File(servletContext.getRealPath("/")));
    }
}
