// The script of the stand-in's component publications (a folder without its own main.js). Each world lists its bridge transaction operations as they are sent
// ("$folder" stands for the folder id); "answers" maps "<unit>:<event type>[:<first argument>]" to the operations
// the script sends back when the player triggers that event ("$input" stands for the input's value).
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
      if (answer) setTimeout(function () { transaction(JSON.parse(JSON.stringify(answer).split('$input').join(input))); }, 10);
    },
    triggerFunction: function () {},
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
