// Calls the phone's receivers evaluate in the tab root page: its JavaScript commands, and the photos,
// videos, music and video links it casts, shown over the page.

// JavaScript commands (RemoteJavascriptReceiver): Start, Eval and Finish come as three evaluations.
var remote_eval_qid = -1;
var remote_eval_answered = true;

function StartTrackEvalRemote(qid) {
    remote_eval_qid = qid;
    remote_eval_answered = false;
}

// Runs the command in the page (in this page when the page cannot be reached) and answers the phone.
function EvalRemoteCommand(qid, exp) {
    remote_eval_answered = true;
    var w = WebPageCast.pageWindow() || window;
    var ret;
    try {
        ret = w.eval(exp);
    } catch (e) {
        logd('EvalRemoteCommand(): qid=' + qid + ' ' + e);
        callJava('jRemoteJavascriptReceiver', 'NotifyCommandFailedToRun', [qid]);
        return;
    }
    callJava('jRemoteJavascriptReceiver', 'SendCommandReturnValue', [qid, String(ret)]);
}

// A command whose text did not even parse never reached EvalRemoteCommand: it failed.
function FinishTrackEvalRemote() {
    if (!remote_eval_answered) {
        callJava('jRemoteJavascriptReceiver', 'NotifyCommandFailedToRun', [remote_eval_qid]);
    }
    remote_eval_answered = true;
}

// Cast media, shown one at a time in remote_media_ over the page.
function showRemoteMedia(tag, url) {
    var box = document.getElementById('remote_media_');
    hideRemoteMedia(box.firstChild ? box.firstChild.tagName.toLowerCase() : '');
    var el = document.createElement(tag);
    if (tag != 'img') {
        el.autoplay = true;
        el.controls = (tag == 'audio');
        el.onended = tag == 'video' ? hideRemoteVideo : hideRemoteAudio;
    }
    el.src = url;
    box.appendChild(el);
    box.style.display = 'block';
}

// Returns whether media of that tag was showing.
function hideRemoteMedia(tag) {
    var box = document.getElementById('remote_media_');
    var el = box.firstChild;
    if (!el || el.tagName.toLowerCase() != tag) return false;
    if (el.pause) el.pause();
    box.removeChild(el);
    box.style.display = 'none';
    WebPageCast.focus();
    return true;
}

// The app's BACK key closes a shown photo or video (CastingUiKeyDispatcher); it is told what shows.
function receiveAndDisplayRemoteImage(url) {
    showRemoteMedia('img', url);
    callJava('jContentShellJBridge', 'onRemoteImageCasting', []);
}

function hideRemoteImage() {
    hideRemoteMedia('img');
    callJava('jContentShellJBridge', 'onRemoteImageHidden', []);
}

function receiveAndDisplayRemoteVideo(url) {
    showRemoteMedia('video', url);
    callJava('jContentShellJBridge', 'onRemoteVideoCasting', []);
}

// Also ends a video cast by link, whose status the phone follows.
function hideRemoteVideo() {
    hideRemoteMedia('video');
    callJava('jContentShellJBridge', 'onRemoteVideoHidden', []);
    if (casted_video_playing) {
        casted_video_playing = false;
        callJava('jRemoteVideoControlReceiver', 'setPlayStatus', ['idle']);
    }
}

function receiveAndDisplayRemoteAudio(url) {
    showRemoteMedia('audio', url);
}

function hideRemoteAudio() {
    hideRemoteMedia('audio');
}

// A video link cast from the phone (RemoteVideoCastReceiver): {"cmd":1,"url":...}.
var casted_video_playing = false;

function parseAndPlayCastedVideo(json) {
    var msg = JSON.parse(json);
    var url = msg.url || msg.playUrl;
    if (!url) {
        logd('parseAndPlayCastedVideo(): no url in ' + json);
        return;
    }
    receiveAndDisplayRemoteVideo(url);
    casted_video_playing = true;
    callJava('jRemoteVideoControlReceiver', 'setPlayStatus', ['work']);
}

function stopCastedVideo() {
    hideRemoteVideo();
}

// Default answer of the Adot video parser: ('true', '{"htmlUrl":...,"playUrl":...}') or ('false', 'null').
function playVideoWithAdotUrl(success, json) {
    if (success != 'true') {
        logd('playVideoWithAdotUrl(): no playable url');
        return;
    }
    receiveAndDisplayRemoteVideo(JSON.parse(json).playUrl);
}
