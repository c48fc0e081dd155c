package org.chromium.caster_receiver_apk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.chromium.service_server.ServiceHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone talks to the page: its messages (RJsn) and its scripts (R_Js), and the page's answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.RealSleep.class)
public class PhonePageScriptTest {
	@Test
	public void thePhonesMessagesAndScriptsReachThePageAndItsAnswersThePhone() throws Exception {
		PhoneTv tv = new PhoneTv("phone-a");
		tv.send("RJsn", "{\"say\":\"it's\"}");
		assertTrue(tv.awaitScript("iframe_page_cast_.contentWindow.dispatchMessageFromMobile('{\"say\":\"it\\'s\"}')"));
		tv.tv.js("jTVMessageSender", "SendCommand", "{\"said\":1}");
		assertEquals("{\"said\":1}", tv.await("RJsn", "{"));

		tv.send("R_Js", "{\"qid\":7,\"exp\":\"document.querySelector('h1').innerText\"}");
		assertTrue(tv.awaitScript("StartTrackEvalRemote(7)"));
		assertTrue(tv.awaitScript("EvalRemoteCommand(7,'document.querySelector(\\'h1\\').innerText')"));
		assertTrue(tv.awaitScript("FinishTrackEvalRemote();"));
		tv.tv.js("jRemoteJavascriptReceiver", "SendCommandReturnValue", "7", "Home");
		assertEquals("{\"qid\":7,\"retVal\":\"Home\",\"success\":1}", tv.await("R_Js", "{\"qid\":7"));
		// a script of several lines stays one string literal
		tv.send("R_Js", "{\"qid\":9,\"exp\":\"var a=1;\\nvar b=2;\\r\\na+b\"}");
		assertTrue(tv.awaitScript("EvalRemoteCommand(9,'var a=1;\\nvar b=2;\\r\\na+b')"));

		// with no page in front the script fails at once
		tv.tv.activity.getShellManager().closeShell(tv.tv.activity.getActiveShell().getTabName());
		tv.send("R_Js", "{\"qid\":8,\"exp\":\"1+1\"}");
		assertEquals("{\"qid\":8,\"retVal\":\"fail\",\"success\":0}", tv.await("R_Js", "{\"qid\":8"));
		tv.end();
	}
}
