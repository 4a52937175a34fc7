/*
 * Sends mail through MailUtility to an in-process GreenMail SMTP server and inspects what arrived.
 * The checks cover recipient headers and delivery to To, Cc and Bcc, and the multipart layout for
 * HTML with inline images and for attachments. They also cover the Sender header, the overload
 * that reads its settings from configuration, the SSL overload refusing a plain server, and
 * failures that deliver nothing.
 */
package jwos.utility.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class MailUtilityTest {
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    private static final String HOST = "127.0.0.1";
    private static final int PORT = ServerSetupTest.SMTP.getPort();
    private static final String[] TO = {"to@localhost"};

    @TempDir
    Path dir;

    /**
     * Asserts exactly one message arrived and returns it, for tests sending to a single recipient.
     */
    private static MimeMessage single() {
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        return received[0];
    }

    /**
     * Casts the content to Multipart, so it throws ClassCastException if a part holds a single
     * body.
     */
    private static BodyPart part(Object multipart, int index) throws Exception {
        return ((Multipart) multipart).getBodyPart(index);
    }

    @Test
    void plainTextReachesToCcAndBcc() throws Exception {
        // Here the arguments run: host, port, three nulls, from address, display name, then the
        // To, Cc and Bcc arrays, 0, subject, HTML flag, body, inline image list and attachment
        // list.
        MailUtility.sendMail(HOST, PORT, null, null, null, "from@localhost", "发件人",
                TO, new String[]{"cc@localhost"}, new String[]{"bcc@localhost"}, 0, "主题", false, "正文", null, null);
        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one copy per recipient mailbox, Bcc included, so three arrive, and none
        // of them carries a Bcc header.
        assertEquals(3, received.length);
        for (MimeMessage message : received) {
            assertEquals("主题", message.getSubject());
            // Even plain text is sent as a multipart whose first part holds the text.
            assertEquals("正文", part(message.getContent(), 0).getContent());
            assertEquals("to@localhost", message.getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("cc@localhost", message.getRecipients(Message.RecipientType.CC)[0].toString());
            assertNull(message.getRecipients(Message.RecipientType.BCC));
        }
        for (String address : new String[]{"to@localhost", "cc@localhost", "bcc@localhost"}) {
            assertEquals(1, greenMail.getManagers().getImapHostManager()
                    .getInbox(greenMail.getUserManager().getUserByEmail(address)).getMessageCount(), address);
        }
    }

    @Test
    void htmlWithInlineImageUsesContentId() throws Exception {
        File image = Files.write(dir.resolve("logo.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'}).toFile();
        MailUtility.sendMail(HOST, PORT, null, null, null, "from@localhost", null, TO, null, null, 0,
                "html", true, "<p>hi</p><img src=\"" + image.getPath() + "\">", List.of(image), null);
        // The first part is multipart/alternative: a plain-text version first, then
        // multipart/related. Inside that, the HTML has its img src rewritten from the file path to
        // cid:img0, and the image part carries the matching Content-ID.
        Object alternative = part(single().getContent(), 0).getContent();
        assertTrue(part(alternative, 0).isMimeType("text/plain"));
        Object related = part(alternative, 1).getContent();
        assertTrue(((Multipart) related).getContentType().startsWith("multipart/related"));
        assertEquals("<p>hi</p><img src=\"cid:img0\">", part(related, 0).getContent());
        assertEquals("<img0>", part(related, 1).getHeader("Content-ID")[0]);
    }

    @Test
    void attachmentArrivesUnderItsName() throws Exception {
        File report = Files.writeString(dir.resolve("report.txt"), "data").toFile();
        MailUtility.sendMail(HOST, PORT, null, null, null, "from@localhost", null, TO, null, null, 0,
                "attached", false, "see file", null, List.of(report));
        // Part 0 holds the text body and part 1 the attachment, named after the file itself.
        BodyPart attachment = part(single().getContent(), 1);
        assertEquals("report.txt", attachment.getFileName());
        assertEquals("data", attachment.getContent());
    }

    @Test
    void senderBecomesSenderHeader() throws Exception {
        // In this longer overload the first address argument ends up as the message's Sender
        // header.
        MailUtility.sendMail(HOST, PORT, null, null, null, "agent@localhost", "from@localhost", null, TO, null, null, 0,
                "sender", false, "text", null, null, null);
        assertEquals("agent@localhost", single().getSender().toString());
    }

    @Test
    void configOverloadSendsThroughMailConfigYml() throws Exception {
        // A GreenMail user is registered before the config overload sends. The call passes no
        // sender or from address, so the asserted values come from configuration.
        greenMail.setUser("sender@localhost", "sender@localhost", "secret");
        MailUtility.sendMail(TO, "配置", false, "from config", null, null);
        MimeMessage message = single();
        assertEquals("配置", message.getSubject());
        assertEquals("sender@localhost", message.getSender().toString());
        assertTrue(message.getFrom()[0].toString().contains("from@localhost"));
    }

    @Test
    void sslOverloadRefusesServerWithoutStartTls() {
        // GreenMail's plain SMTP port offers no STARTTLS, so the SSL overload throws and nothing
        // is delivered.
        assertThrows(RuntimeException.class, () -> MailUtility.sendMailSSL(HOST, PORT, null, null, null, "from@localhost", null,
                TO, null, null, 0, "ssl", false, "text", null, null));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void failuresThrowAndSendNothing() {
        // A malformed recipient and a missing attachment file each throw before delivery, leaving
        // the server with no messages.
        assertThrows(RuntimeException.class, () -> MailUtility.sendMail(HOST, PORT, null, null, null, "from@localhost", null,
                new String[]{"bad@@address"}, null, null, 0, "bad", false, "text", null, null));
        assertThrows(RuntimeException.class, () -> MailUtility.sendMail(HOST, PORT, null, null, null, "from@localhost", null,
                TO, null, null, 0, "missing", false, "text", null, List.of(dir.resolve("missing.txt").toFile())));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
