// The script of the stand-in's publications: the player runs it with the global "bridge" object. Each world lists its bridge transaction operations as they are sent
// ("$folder" stands for the folder id); "answers" maps "<unit>:<event type>[:<first argument>]" to the operations
// the script sends back when the player triggers that event or function ("$input" stands for the input's value, "$arg" for
// the first argument; an answer {"bridge": name, "args": [a, b]} calls bridge.name(a, b)).
(function () {
  var project = JSON.parse(bridge.getData())[0];
  var folder = '';
  var count = 0;

  function transaction(operations) {
    operations = JSON.parse(JSON.stringify(operations).split('$folder').join(folder));
    if (operations.length) bridge.transaction(operations, 'tx-' + (++count));
  }

  function findWorld(worldId) {
    for (var i = 0; i < project.worlds.length; i++) {
      if (project.worlds[i].id === worldId) return project.worlds[i];
    }
    return null;
  }

  window.core = {
    initialize: function () {},
    createWorld: function (worldId) {
      var world = findWorld(worldId);
      transaction(world ? world.operations : []);
      return { id: worldId };
    },
    clearWorld: function () {},
    transactionCompleted: function () {},
    triggerEvent: function (id, type, args) {
      var first = args && args.length ? ':' + args[0] : '';
      var answer = project.answers[id + ':' + type + first] || project.answers[id + ':' + type];
      var input = args && args[1] && args[1].inputValue !== undefined ? String(args[1].inputValue) : '';
      var arg = args && args.length ? String(args[0]) : '';
      if (answer) setTimeout(function () {
        var operations = JSON.parse(JSON.stringify(answer).split('$input').join(input).split('$arg').join(arg));
        operations.forEach(function (op) { if (op.bridge) bridge[op.bridge](op.args[0], op.args[1]); });
        transaction(operations.filter(function (op) { return !op.bridge; }));
      }, 10);
    },
    triggerFunction: function (id, name, args) {
      // the player's launch actions: a GotoviewActionEvent opens the view folder of its world
      if (name === 'launchActions') args[0].forEach(function (action) {
        if (action.event === 'GotoviewActionEvent') bridge.openFolder(action.params.targetUID);
      });
      window.core.triggerEvent(id, name, args);
    },
    getAllResourceUrls: function () {
      var urls = {};
      (project.resources || []).forEach(function (id) { urls[id] = id; });
      return urls;
    },
    changeLanguage: function () {}
  };

  window.main = function (rootPath, assetsPath, cachePath, mainViewId) {
    folder = mainViewId;
    var worldIds = {};
    project.viewFolders.forEach(function (viewFolder) { worldIds[viewFolder.id] = viewFolder.worlds; });
    bridge.setData({
      name: project.name,
      viewFolderIds: project.viewFolders.map(function (viewFolder) { return viewFolder.id; }),
      worldIds: worldIds,
      screenInfos: project.viewFolders.map(function (viewFolder) {
        return { id: viewFolder.worlds[0], name: viewFolder.name, thumb: viewFolder.thumb };
      }),
      backId: 'back',
      masterId: 'master',
      projectMetrics: { width: project.data.width, height: project.data.height, left: 0, top: 0 }
    });
  };
})();
