/*
 * Builds a logback rolling appender with a daily policy by hand. It checks that the log folder and
 * file appear only with the first logged event, and that the file then holds exactly that message.
 */
package ch.qos.logback.core.rolling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;

class LazyRollingFileAppenderTest {

    @Test
    void createsTheLogFileOnlyWithTheFirstEvent(@TempDir Path dir) throws Exception {
        Path logFile = dir.resolve("logs").resolve("launcher.log");
        LoggerContext context = new LoggerContext();
        LazyRollingFileAppender<ILoggingEvent> appender = new LazyRollingFileAppender<>();
        appender.setContext(context);
        appender.setFile(logFile.toString());
        TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
        policy.setContext(context);
        policy.setParent(appender);
        // The %d{yyyy-MM-dd} token puts the day into each rolled file's name, inside the same logs
        // folder as the active file.
        policy.setFileNamePattern(dir.resolve("logs") + "/launcher.%d{yyyy-MM-dd}.log");
        policy.start();
        appender.setRollingPolicy(policy);
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%msg%n");
        encoder.start();
        appender.setEncoder(encoder);
        appender.start();
        Logger logger = context.getLogger("launcher");
        logger.addAppender(appender);

        // appender.start() has already run, yet the logs folder is still absent, so starting must
        // not open the file.
        assertFalse(Files.exists(logFile.getParent()));
        logger.info("first line");
        // The pattern %msg%n writes the message followed by the platform line separator, so the
        // file holds exactly one line.
        assertEquals("first line" + System.lineSeparator(), Files.readString(logFile));
        appender.stop();
    }
}
