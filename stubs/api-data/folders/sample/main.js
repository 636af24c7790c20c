// The sample publication's script. The player runs it with the Java functions of the global "bridge" object
// (getData, transaction, setData...) and setTimeout, calls window.main(root, assets, cache, folderId, width, height), then
// window.core.createWorld(id) for each world it shows and window.core.triggerEvent(id, type) for each event
// a unit listens to. getData() is the folder's metadata: [project], the project being publication.json.
(function () {
  var project = JSON.parse(bridge.getData())[0];
  var pending = {};
  var count = 0;

  function transaction(operations, done) {
    var uuid = 'tx-' + (++count);
    pending[uuid] = done;
    bridge.transaction(operations, uuid);
  }

  function findWorld(worldId) {
    for (var i = 0; i < project.worlds.length; i++) {
      if (project.worlds[i].id === worldId) return project.worlds[i];
    }
    return null;
  }

  function unitOperations(worldId, unit, index) {
    var data = { type: 'unit', stype: unit.stype || 'unit' };
    var operations = [
      { functionName: 'createProxy', args: [unit.id, data] },
      { functionName: 'addProxy', args: [worldId, unit.id, index] },
      { functionName: 'load', args: [unit.id] }
    ];
    ['transform', 'background', 'cornerRadius'].forEach(function (name) {
      if (unit[name] !== undefined) operations.push({ functionName: 'setProperty', args: [unit.id, name, unit[name]] });
    });
    (unit.events || []).forEach(function (type) {
      operations.push({ functionName: 'addEventListener', args: [unit.id, type] });
    });
    return operations;
  }

  window.core = {
    initialize: function () {},
    createWorld: function (worldId) {
      var world = findWorld(worldId);
      var operations = [];
      (world ? world.units : []).forEach(function (unit, index) {
        operations = operations.concat(unitOperations(worldId, unit, index));
      });
      if (operations.length) transaction(operations);
      return { id: worldId, units: operations.length };
    },
    clearWorld: function (worldId) {
      var world = findWorld(worldId);
      transaction((world ? world.units : []).map(function (unit) {
        return { functionName: 'removeProxy', args: [worldId, unit.id] };
      }));
    },
    transactionCompleted: function (uuid) {
      var done = pending[uuid];
      delete pending[uuid];
      if (done) done();
    },
    triggerEvent: function (id, type) {
      var answer = type === 'tap' && project.taps && project.taps[id];
      var operations = [];
      for (var target in answer || {}) {
        for (var name in answer[target]) {
          operations.push({ functionName: 'setProperty', args: [target, name, answer[target][name]] });
        }
      }
      if (operations.length) setTimeout(function () { transaction(operations); }, 10);
    },
    triggerFunction: function () {},
    changeLanguage: function () {}
  };

  window.main = function (rootPath, assetsPath, cachePath, mainViewId, width, height) {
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
