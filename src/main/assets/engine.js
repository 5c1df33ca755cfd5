// Stand-in for the connection engine: the real peer-to-peer transport and its relay server are
// not part of this build. It answers every call the app makes through androidEngine, keeps the
// trusted-device list through the RaltavoNative bridge, and finds no peers.
(function () {
  var bridge = window.RaltavoNative;
  function emit(type, payload) { bridge.event(type, JSON.stringify(payload)); }
  function notice(message) { emit('notice', { message: message }); }
  function pairs() { return JSON.parse(bridge.readPairs()); }
  function savePairs(list) { bridge.writePairs(JSON.stringify(list)); emit('pairs', list); }
  var offline = 'Движок соединения недоступен в этой сборке.';

  window.androidEngine = {
    files: function (peerId, entries) {
      entries.forEach(function (entry) { bridge.releaseSource(entry.id); });
      emit('transfer-ended', { id: peerId, completed: false });
      notice(offline);
    },
    text: function () { notice(offline); },
    respond: function (id) { emit('transfer-ended', { id: id, completed: false }); },
    cancel: function (id) { emit('transfer-ended', { id: id, completed: false }); },
    pair: function () { notice(offline); },
    joinPair: function () { notice(offline); },
    createRoom: function () { notice(offline); },
    joinRoom: function () { notice(offline); },
    leaveRoom: function () { emit('room-left', {}); },
    name: function () {},
    setAuto: function (id, auto) {
      savePairs(pairs().map(function (p) { if (p.id === id) p.auto = auto; return p; }));
    },
    unpair: function (id) { savePairs(pairs().filter(function (p) { return p.id !== id; })); },
    network: function (online) { emit(online ? 'connected' : 'offline', {}); }
  };

  emit('engine-ready', {});
  emit('pairs', pairs());
  emit('offline', {});
})();
