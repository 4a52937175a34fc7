package jwos.utility.net;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import jwos.utility.config.ConfigUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 邮件发送工具类
 */
public class MailUtility {

    private final static Logger LOGGER = LoggerFactory.getLogger(MailUtility.class);

    /**
     * Used only when a caller gives no port to the plain overload; that overload never turns on
     * STARTTLS.
     */
    private static final int DEFAULT_SMTP_PORT = 25;
    /**
     * Default for sendMailSSL without a port. The "SSL" path turns on and requires STARTTLS (a plain
     * connection that is upgraded), not a TLS connection from the start.
     */
    private static final int DEFAULT_SMTP_PORT_SSL = 587;
    private static final int DEFAULT_PRIORITY = 0;

    /**
     * 邮件配置信息
     */
    private static MailConfig mailConfig;

    //静态代码块，加载邮件配置信息
    static {
        // If loading fails, the error is only logged and mailConfig stays null. The overloads that
        // read the config then throw NullPointerException until setMailConfig supplies one.
        try {
            mailConfig = ConfigUtil.loadConfig(MailConfig.class);
        } catch (Exception e) {
            LOGGER.error("加载邮件配置信息失败", e);
        }
    }

    //region 重新加载邮件配置信息 + setMailConfig(MailConfig mailConfig)
    /**
     * 重新加载邮件配置信息
     *
     * @param mailConfig 邮件配置信息
     */
    public static void setMailConfig(MailConfig mailConfig) {
        // Config-reading overloads read this field on each call, so the new object applies to
        // every send after this.
        MailUtility.mailConfig = mailConfig;
    }
    //endregion

    //region 1、发送邮件 + sendMail(String[] to, String mailTitle, boolean isBodyHtml, String mailContent, String mailHtml, List<File> lrc)
    /**
     * 发送邮件
     *
     * @param to          接收方
     * @param mailTitle   邮件标题
     * @param isBodyHtml  是否是html模式
     * @param mailContent 邮件内容
     * @param mailHtml    邮件的html修饰 - html模式下有效
     * @param lrc         邮件内容中的资源 - html模式下有效
     */
    public static void sendMail(String[] to, String mailTitle, boolean isBodyHtml, String mailContent, String mailHtml, List<File> lrc) {
        // No cc, bcc or attachments, and priority 0. All other settings come from mailConfig.
        sendMail(to, null, null, DEFAULT_PRIORITY, mailTitle, isBodyHtml, mailContent, mailHtml, lrc, null);
    }
    //endregion

    //region 2、发送邮件 + sendMail(String[] to, String[] cc, String[] bcc, int priority, String mailTitle, boolean isBodyHtml, String mailContent, String mailHtml, List<File> lrc, List<File> attachments)
    /**
     * 发送邮件
     *
     * @param to             接收方
     * @param cc             抄送
     * @param bcc            密送
     * @param priority       优先级
     * @param mailTitle      邮件标题
     * @param isBodyHtml     是否是html模式
     * @param mailContent    邮件内容
     * @param mailHtml       邮件的html修饰 - html模式下有效
     * @param lrc            邮件内容中的资源 - html模式下有效
     * @param attachments 附件
     */
    public static void sendMail(String[] to, String[] cc, String[] bcc, int priority,
                                String mailTitle, boolean isBodyHtml, String mailContent, String mailHtml, List<File> lrc, List<File> attachments) {
        // Every setting, including sender and the SSL flag, is read from mailConfig at call time;
        // a null config throws here.
        sendMail(mailConfig.getSmtp(),
                mailConfig.getPort(),
                mailConfig.isEnableSsl(),
                mailConfig.getUsername(),
                mailConfig.getPassword(),
                mailConfig.getDomain(),
                mailConfig.getSender(),
                mailConfig.getFrom(),
                mailConfig.getFromName(),
                to,
                cc,
                bcc,
                priority,
                mailTitle,
                isBodyHtml,
                mailContent,
                mailHtml,
                lrc,
                attachments);
    }
    //endregion

    //region 9、发送邮件 + sendMail(String sSmtp, String sUserName, String sPassword, String from, String fromName, String[] to, String mailTitle, boolean isBodyHtml, String mailBody, List<File> lrc)
    /**
     * 发送邮件
     *
     * @param sSmtp      主机
     * @param sUserName  用户名
     * @param sPassword  密码
     * @param from       发送方地址
     * @param fromName   发送方名称
     * @param to         接收方
     * @param mailTitle  邮件标题
     * @param isBodyHtml 是否是html模式
     * @param mailBody   邮件内容
     * @param lrc        邮件内容中的资源 - html模式下有效
     */
    public static void sendMail(String sSmtp, String sUserName, String sPassword, String from, String fromName,
                                String[] to, String mailTitle, boolean isBodyHtml, String mailBody, List<File> lrc) {
        // Fixed port 25 and no STARTTLS, because overload 10 always passes enableSsl false.
        sendMail(sSmtp, DEFAULT_SMTP_PORT, sUserName, sPassword, null, from, fromName, to, null, null, DEFAULT_PRIORITY, mailTitle, isBodyHtml, mailBody, lrc, null);
    }
    //endregion

    //region 10、发送邮件 + sendMail(String sSmtp, int sPort, String sUserName, String sPassword, String sDomain, String from, String fromName, String[] to, String[] cc, String[] bcc, int priority, String mailTitle, boolean isBodyHtml, String mailBody, List<File> lrc, List<File> attachments)
    /**
     * 发送邮件
     *
     * @param sSmtp       主机
     * @param sPort       端口
     * @param sUserName   用户名
     * @param sPassword   密码
     * @param sDomain     域
     * @param from        发送方地址
     * @param fromName    发送方名称
     * @param to          接收方
     * @param cc          抄送
     * @param bcc         密送
     * @param priority    优先级
     * @param mailTitle   邮件标题
     * @param isBodyHtml  是否是html模式
     * @param mailBody    邮件内容
     * @param lrc         邮件内容中的资源 - html模式下有效
     * @param attachments 附件
     */
    public static void sendMail(String sSmtp, int sPort, String sUserName, String sPassword, String sDomain,
                                String from, String fromName, String[] to, String[] cc, String[] bcc, int priority,
                                String mailTitle, boolean isBodyHtml, String mailBody, List<File> lrc, List<File> attachments) {
        // Same as the SSL overloads except that STARTTLS stays off.
        sendMail(sSmtp, sPort, false,
                sUserName, sPassword, sDomain, from, fromName, to, cc, bcc, priority, mailTitle, isBodyHtml, mailBody, lrc, attachments);
    }
    //endregion

    //region 11、发送邮件
    /**
     * 发送邮件
     *
     * @param sSmtp       主机
     * @param sPort       端口
     * @param sUserName   用户名
     * @param sPassword   密码
     * @param sDomain     域
     * @param sender      发送方
     * @param from        发送方地址
     * @param fromName    发送方名称
     * @param to          接收方
     * @param cc          抄送
     * @param bcc         密送
     * @param priority    优先级
     * @param mailTitle   邮件标题
     * @param isBodyHtml  是否是html模式
     * @param mailContent 邮件内容
     * @param mailHtml    邮件的html修饰 - html模式下有效
     * @param lrc         邮件内容中的资源 - html模式下有效
     * @param attachments 附件
     */
    public static void sendMail(String sSmtp, int sPort, String sUserName, String sPassword, String sDomain, String sender,
                                String from, String fromName, final String[] to, final String[] cc, final String[] bcc, int priority, String mailTitle, boolean isBodyHtml,
                                String mailContent, String mailHtml, final List<File> lrc, final List<File> attachments) {
        // Keeps sender and the separate text and html bodies, with STARTTLS off.
        sendMail(sSmtp, sPort, false,
                sUserName, sPassword, sDomain, sender, from, fromName, to, cc, bcc, priority, mailTitle, isBodyHtml, mailContent, mailHtml, lrc, attachments);
    }
    //endregion

    //region 12、发送邮件 + sendMailSSL(String sSmtp, String sUserName, String sPassword, String from, String fromName, String[] to, String mailTitle, boolean isBodyHtml, String mailBody, List<File> lrc)
    /**
     * 发送邮件
     *
     * @param sSmtp      主机
     * @param sUserName  用户名
     * @param sPassword  密码
     * @param from       发送方地址
     * @param fromName   发送方名称
     * @param to         接收方
     * @param mailTitle  邮件标题
     * @param isBodyHtml 是否是html模式
     * @param mailBody   邮件内容
     * @param lrc        邮件内容中的资源 - html模式下有效
     */
    public static void sendMailSSL(String sSmtp, String sUserName, String sPassword, String from, String fromName,
                                   String[] to, String mailTitle, boolean isBodyHtml, String mailBody, List<File> lrc) {
        // Fixed port 587 with STARTTLS on; no domain, cc, bcc or attachments.
        sendMailSSL(sSmtp, DEFAULT_SMTP_PORT_SSL, sUserName, sPassword, null, from, fromName, to, null, null, DEFAULT_PRIORITY, mailTitle, isBodyHtml, mailBody, lrc, null);
    }
    //endregion

    //region 13、发送邮件 + sendMailSSL(String sSmtp, int sPort, String sUserName, String sPassword, String sDomain, String from, String fromName, String[] to, String[] cc, String[] bcc, int priority, String mailTitle, boolean isBodyHtml, String mailBody, List<File> lrc, List<File> attachments)
    /**
     * 发送邮件
     *
     * @param sSmtp       主机
     * @param sPort       端口
     * @param sUserName   用户名
     * @param sPassword   密码
     * @param sDomain     域
     * @param from        发送方地址
     * @param fromName    发送方名称
     * @param to          接收方
     * @param cc          抄送
     * @param bcc         密送
     * @param priority    优先级
     * @param mailTitle   邮件标题
     * @param isBodyHtml  是否是html模式
     * @param mailBody    邮件内容
     * @param lrc         邮件内容中的资源 - html模式下有效
     * @param attachments 附件
     */
    public static void sendMailSSL(String sSmtp, int sPort, String sUserName, String sPassword, String sDomain,
                                   String from, String fromName, String[] to, String[] cc, String[] bcc, int priority,
                                   String mailTitle, boolean isBodyHtml, String mailBody, List<File> lrc, List<File> attachments) {
        // Only difference from overload 10 is enableSsl true.
        sendMail(sSmtp, sPort, true,
                sUserName, sPassword, sDomain, from, fromName, to, cc, bcc, priority, mailTitle, isBodyHtml, mailBody, lrc, attachments);
    }
    //endregion

    //region 14、发送邮件
    /**
     * 发送邮件
     *
     * @param sSmtp       主机
     * @param sPort       端口
     * @param sUserName   用户名
     * @param sPassword   密码
     * @param sDomain     域
     * @param sender      发送方
     * @param from        发送方地址
     * @param fromName    发送方名称
     * @param to          接收方
     * @param cc          抄送
     * @param bcc         密送
     * @param priority    优先级
     * @param mailTitle   邮件标题
     * @param isBodyHtml  是否是html模式
     * @param mailContent 邮件内容
     * @param mailHtml    邮件的html修饰 - html模式下有效
     * @param lrc         邮件内容中的资源 - html模式下有效
     * @param attachments 附件
     */
    public static void sendMailSSL(String sSmtp, int sPort, String sUserName, String sPassword, String sDomain, String sender,
                                   String from, String fromName, final String[] to, final String[] cc, final String[] bcc, int priority, String mailTitle, boolean isBodyHtml,
                                   String mailContent, String mailHtml, final List<File> lrc, final List<File> attachments) {
        // Only difference from overload 11 is enableSsl true.
        sendMail(sSmtp, sPort, true,
                sUserName, sPassword, sDomain, sender, from, fromName, to, cc, bcc, priority, mailTitle, isBodyHtml, mailContent, mailHtml, lrc, attachments);
    }
    //endregion

    //region 91、发送邮件 + sendMail(String sSmtp, int sPort, boolean enableSsl, String sUserName, String sPassword, String sDomain, String from, String fromName, String[] to, String[] cc, String[] bcc, int priority, String mailTitle, boolean isBodyHtml, String mailBody, List<File> lrc, List<File> attachments)
    /**
     * 发送邮件
     *
     * @param sSmtp       主机
     * @param sPort       端口
     * @param enableSsl   是否启用SSL
     * @param sUserName   用户名
     * @param sPassword   密码
     * @param sDomain     域
     * @param from        发送方地址
     * @param fromName    发送方名称
     * @param to          接收方
     * @param cc          抄送
     * @param bcc         密送
     * @param priority    优先级
     * @param mailTitle   邮件标题
     * @param isBodyHtml  是否是html模式
     * @param mailBody    邮件内容
     * @param lrc         邮件内容中的资源 - html模式下有效
     * @param attachments 附件
     */
    public static void sendMail(String sSmtp, int sPort, boolean enableSsl, String sUserName, String sPassword, String sDomain,
                                String from, String fromName, String[] to, String[] cc, String[] bcc, int priority,
                                String mailTitle, boolean isBodyHtml, String mailBody, List<File> lrc, List<File> attachments) {
        // Only one body is passed on. In html mode the plain-text alternative is the empty string;
        // in text mode mailHtml stays null.
        String mailContent = "";
        String mailHtml = null;
        if (isBodyHtml) {
            mailHtml = mailBody;
        } else {
            mailContent = mailBody;
        }
        // Sender is always null on this path.
        sendMail(sSmtp, sPort, enableSsl, sUserName, sPassword, sDomain, null, from, fromName, to, cc,
                bcc, priority, mailTitle, isBodyHtml, mailContent, mailHtml, lrc, attachments);
    }
    //endregion

    //region 99、发送邮件 + sendMail(String sSmtp, int sPort, boolean enableSsl, String sUserName, String sPassword, String sDomain, String sender, String from, String fromName, String[] to, String[] cc, String[] bcc, int priority, String mailTitle, boolean isBodyHtml, String mailContent, String mailHtml, List<File> lrc, List<File> attachments)
    /**
     * 发送邮件
     *
     * @param sSmtp       主机
     * @param sPort       端口
     * @param enableSsl   是否启用SSL
     * @param sUserName   用户名
     * @param sPassword   密码
     * @param sDomain     域
     * @param sender      发送方
     * @param from        发送方地址
     * @param fromName    发送方名称
     * @param to          接收方
     * @param cc          抄送
     * @param bcc         密送
     * @param priority    优先级
     * @param mailTitle   邮件标题
     * @param isBodyHtml  是否是html模式
     * @param mailContent 邮件内容
     * @param mailHtml    邮件的html修饰 - html模式下有效
     * @param lrc         邮件内容中的资源 - html模式下有效
     * @param attachments 附件
     */
    public static void sendMail(String sSmtp, int sPort, boolean enableSsl, String sUserName, String sPassword, String sDomain,
                                String sender, String from, String fromName, String[] to, String[] cc, String[] bcc, int priority,
                                String mailTitle, boolean isBodyHtml, String mailContent, String mailHtml, List<File> lrc, List<File> attachments) {
        // Adds a null args; the final overload does not read it.
        sendMail(sSmtp, sPort, enableSsl, sUserName, sPassword, sDomain, sender, from, fromName,
                to, cc, bcc, priority, mailTitle, isBodyHtml, mailContent, mailHtml, lrc, attachments, null);
    }
    //endregion

    //region 发送邮件 + sendMail(String sSmtp, int sPort, boolean enableSsl, String sUserName, String sPassword, String sDomain, String sender, String from, String fromName, String[] to, String[] cc, String[] bcc, int priority, String mailTitle, boolean isBodyHtml, String mailContent, String mailHtml, List<File> lrc, List<File> attachments, final String[] args)
    /**
     * 发送邮件
     *
     * @param sSmtp       主机
     * @param sPort       端口
     * @param enableSsl   是否启用SSL
     * @param sUserName   用户名
     * @param sPassword   密码
     * @param sDomain     域
     * @param sender      发送方
     * @param from        发送方地址
     * @param fromName    发送方名称
     * @param to          接收方
     * @param cc          抄送
     * @param bcc         密送
     * @param priority    优先级
     * @param mailTitle   邮件标题
     * @param isBodyHtml  是否是html模式
     * @param mailContent 邮件内容
     * @param mailHtml    邮件的html修饰 - html模式下有效
     * @param lrc         邮件内容中的资源 - html模式下有效
     * @param attachments 附件
     */
    private static void sendMail(String sSmtp, int sPort, boolean enableSsl, String sUserName, String sPassword, String sDomain, String sender,
                                 String from, String fromName, String[] to, String[] cc, String[] bcc, int priority, String mailTitle, boolean isBodyHtml,
                                 String mailContent, String mailHtml, List<File> lrc, List<File> attachments, final String[] args) {
        //若cc为空 则创建新数组防空指针异常
        if (cc == null) {
            // Null cc and bcc become empty arrays so the loops below add no recipients. The array
            // to has no such guard, so a null to throws NullPointerException, which the catches
            // below do not handle.
            cc = new String[0];
        }
        if (bcc == null) {
            bcc = new String[0];
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", sSmtp);//发送邮件用的smtp服务器
        props.put("mail.smtp.port", sPort);//发送邮件用的smtp服务器的端口 - 可以省略
        if (enableSsl) {
            // The SMTP properties set no login flag. Credentials are passed only at
            // Transport.send.
            props.put("mail.smtp.starttls.enable","true");//开启SSL加密，否则连接不成功，一些邮箱强制要求加密
            props.put("mail.smtp.starttls.required","true");//服务器不支持STARTTLS时不以明文发送
        }
        // A new Session is built on every call, so host, port and STARTTLS never leak between
        // calls.
        Session session = Session.getInstance(props);//创建一个对象Session，它是创建Message的关键。
        try {
            MimeMessage message = new MimeMessage(session);//message会把Session关联起来。
            // 设置发件人
            if(null !=fromName && !fromName.isEmpty()) {
                // The display name is encoded as UTF-8 in the header. An encoding failure is an
                // IOException and lands in the "attached file" catch.
                message.setFrom(new InternetAddress(from, fromName, "utf-8")); //设置发件人
            } else {
                // A malformed address throws AddressException, a MessagingException, so nothing is
                // sent and the error is logged and rethrown.
                message.setFrom(new InternetAddress(from));//设置发件人
            }
            // 设置发送方（Sender），为空时不设置
            if (null != sender && !sender.isEmpty()) {
                message.setSender(new InternetAddress(sender));
            }
            // 设置收件人
            for (String s : to) {
                // Each entry is parsed on its own; one bad address aborts the whole message.
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(s));//收件人
            }
            // 设置抄送人
            for (String s : cc) {
                message.addRecipient(Message.RecipientType.CC, new InternetAddress(s));
            }
            // 设置密送人
            for (String s : bcc) {
                message.addRecipient(Message.RecipientType.BCC, new InternetAddress(s));
            }
            // 设置邮件标题
            message.setSubject(mailTitle);
            //region 设置正文
            String subType = "alternative";
            // The outer part is "mixed" once there are inline resources or attachments. Inline
            // resources force "mixed" even though they go into the nested "related" part.
            if ((lrc != null && lrc.size() > 0) || (attachments != null && attachments.size() > 0)) {
                subType = "mixed";
            }
            Multipart bodyBuilder = new MimeMultipart(subType);
            MimeBodyPart contentPart = new MimeBodyPart();
            if (!isBodyHtml) { // 纯文本邮件
                contentPart.setContent(mailContent, "text/plain;charset=utf-8");
            } else { // html邮件
                // Plain text is added before html on purpose. Mail readers show the last
                // alternative they support, so html is preferred and text is the fallback.
                MimeMultipart hypertextPart = new MimeMultipart("alternative");
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setContent(mailContent, "text/plain;charset=utf-8");
                hypertextPart.addBodyPart(textPart);
                if (lrc != null && lrc.size() > 0) {
                    // The html part is added first so it becomes the root of the "related" part.
                    // Its content is set only after the loop, because the loop rewrites mailHtml.
                    // mailHtml must be non-null here.
                    MimeMultipart relatedPart = new MimeMultipart("related");
                    MimeBodyPart htmlPart = new MimeBodyPart();
                    relatedPart.addBodyPart(htmlPart);
                    for (int i = 0; i < lrc.size(); i++) {
                        File imgFile = lrc.get(i);
                        MimeBodyPart imgPart = new MimeBodyPart();
                        imgPart.attachFile(imgFile);
                        // The Content-ID comes from the list index. For example, the third file (i
                        // = 2) gets "<img2>" and is referenced in the html as "cid:img2".
                        String cid = String.format("img%d", i);
                        imgPart.setContentID("<" + cid + ">");
                        imgPart.setDisposition("inline");
                        // Every literal occurrence of the file's getPath() in the html is
                        // replaced; Pattern.quote keeps dots and backslashes literal. The html
                        // must use exactly the path string of the File, relative or absolute as
                        // given.
                        mailHtml = mailHtml.replaceAll(Pattern.quote(imgFile.getPath()), "cid:" + cid);
                        relatedPart.addBodyPart(imgPart);
                    }
                    htmlPart.setContent(mailHtml, "text/html;charset=UTF-8");
                    // Declares 8bit so the UTF-8 html is labelled as sent unencoded rather than in
                    // quoted-printable.
                    htmlPart.setHeader("Content-Transfer-Encoding", "8bit");
                    MimeBodyPart relatedBody = new MimeBodyPart();
                    relatedBody.setContent(relatedPart);
                    hypertextPart.addBodyPart(relatedBody);
                } else {
                    MimeBodyPart htmlPart = new MimeBodyPart();
                    htmlPart.setContent(mailHtml, "text/html;charset=utf-8");
                    htmlPart.setHeader("Content-Transfer-Encoding", "8bit");
                    hypertextPart.addBodyPart(htmlPart);
                }
                // The text/html alternative (with any related images) becomes the single body
                // part.
                contentPart.setContent(hypertextPart);
            }
            // The body part is added before the attachments, so it is always the first part of the
            // multipart.
            bodyBuilder.addBodyPart(contentPart);
            //endregion
            //region 处理附件
            File aFile;
            if (attachments != null && !attachments.isEmpty()) {
                for (Iterator<File> it = attachments.iterator(); it.hasNext(); ) {
                    aFile = it.next();
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    // Reads the file and uses its name as the attachment name. A missing or
                    // unreadable file throws IOException and nothing is sent.
                    attachmentPart.attachFile(aFile);
                    bodyBuilder.addBodyPart(attachmentPart);
                }
            }
            //endregion
            message.setContent(bodyBuilder);

            // Connects, authenticates with these credentials and sends; the message is built
            // completely before any connection is made.
            Transport.send(message, sUserName, sPassword);//发送邮件，后两个参数是所使用的SMTP服务器的用户帐号和密码。
            LOGGER.info("邮件发送成功");
        } catch (MessagingException e) {
            // Failures are logged and rethrown unchecked, so the caller learns that sending failed.
            LOGGER.error("邮件发送异常", e);
            Exception ex;
            // Chained causes, such as per-recipient send failures, are logged separately.
            if ((ex = e.getNextException()) != null) {
                LOGGER.error("邮件发送内部异常", ex);
            }
            throw new RuntimeException("邮件发送异常", e);
        } catch (IOException e) {
            LOGGER.error("邮件附加文件异常", e);
            throw new RuntimeException("邮件附加文件异常", e);
        }
    }
    //endregion
}
