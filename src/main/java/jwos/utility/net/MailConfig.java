/*
 * Mutable bean of SMTP settings: host, port, SSL switch, credentials, domain, sender, from address
 * and display name. It has a default constructor and a getter and setter per field, which is the
 * shape ConfigUtil.loadConfig needs to build it from a YAML file of the same name.
 */
package jwos.utility.net;

/**
 * 邮件配置信息，由 MailConfig.yml 加载
 */
public class MailConfig {
    /**
     * 主机
     */
    private String smtp;
    /**
     * 端口
     */
    private int port;
    /**
     * 是否启用SSL
     */
    private boolean enableSsl;
    /**
     * 用户名
     */
    private String username;
    /**
     * 密码
     */
    private String password;
    /**
     * 域
     */
    private String domain;
    /**
     * 发送方
     */
    private String sender;
    /**
     * 发送方地址
     */
    private String from;
    /**
     * 发送方名称
     */
    private String fromName;

    public String getSmtp() {
        return smtp;
    }

    public void setSmtp(String smtp) {
        this.smtp = smtp;
    }

    /**
     * Port is a primitive, so a YAML file that omits it leaves 0 rather than null; enableSsl
     * likewise defaults to false, while missing string fields stay null.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isEnableSsl() {
        return enableSsl;
    }

    public void setEnableSsl(boolean enableSsl) {
        this.enableSsl = enableSsl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }
}
