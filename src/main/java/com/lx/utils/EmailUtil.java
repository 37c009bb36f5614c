/*
 * Sends a plain-text UTF-8 mail over SMTP to one or more recipients, reading host and port from
 * Spring configuration through OS, so the Spring context must already be set. Every failure,
 * including a missing context, is logged and swallowed, so callers never see an exception.
 */
package com.lx.utils;

import com.lx.util.LX;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import lombok.extern.slf4j.Slf4j;

/**
 * 邮件发送,SMTP服务器由 email.smtpHost / email.smtpPort 配置
 */
@Slf4j
public class EmailUtil {

    public static void sendEmail(String from, String password, String subject, String content, String... to) {
        try {
            Properties props = new Properties();
            props.put("mail.smtp.host", OS.getProperty("email.smtpHost", "localhost"));
            props.put("mail.smtp.port", OS.getProperty("email.smtpPort", "25"));
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(from));
            // Each recipient is trimmed, so a list split on commas such as "a, b" still parses.
            for (String address : to)
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(address.trim()));
            message.setSubject(subject, "UTF-8");
            message.setText(content, "UTF-8");
            // An empty password becomes null; the from address doubles as the SMTP user name.
            Transport.send(message, from, LX.isEmpty(password) ? null : password);
            log.info("邮件发送成功:{}", String.join(",", to));
        } catch (Exception e) {
            log.error("邮件发送失败!", e);
        }
    }

}
