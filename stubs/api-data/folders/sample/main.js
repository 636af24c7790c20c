// Sample publication script for the API stand-in. The player loads it into its script runtime and
// calls window.main(root, assets, cache, mainViewId, width, height); units are built through the
// runtime's Java functions transaction(operations, uuid) and setData(map), read back with getData().
(function (global) {
  var window = global.window || (global.window = global);
  var pending = {};
  var handlers = {};
  var count = 0;
  var description = null;

  function nativeCall(name, args) {
    var fn = global[name];
    return typeof fn === 'function' ? fn.apply(global, args) : undefined;
  }

  function transaction(operations, done) {
    var uuid = 'tx-' + (++count);
    pending[uuid] = done;
    nativeCall('transaction', [operations, uuid]);
    return uuid;
  }

  function publication() {
    if (!description) {
      var data = nativeCall('getData', []);
      description = data && data.worlds ? data : {
        name: 'Sample', mainWorld: 'world-1',
        worlds: [{ id: 'world-1', units: [{ id: 'title-1', type: 'object', stype: 'Text', html: '<p>Hello</p>',
          constraint: { x: 0, y: 0, width: 200, height: 40, scaleX: 1, scaleY: 1 } }] }]
      };
    }
    return description;
  }

  function findWorld(worldId) {
    var worlds = publication().worlds;
    for (var i = 0; i < worlds.length; i++) {
      if (worlds[i].id === worldId) return worlds[i];
    }
    return null;
  }

  function unitOperations(world) {
    var operations = [];
    for (var i = 0; i < world.units.length; i++) {
      var unit = world.units[i];
      operations.push({ functionName: 'createProxy', args: [unit.id, unit] });
      operations.push({ functionName: 'addProxy', args: [world.id, unit.id, i] });
      var events = unit.events || [];
      for (var j = 0; j < events.length; j++) {
        operations.push({ functionName: 'addEventListener', args: [unit.id, events[j]] });
      }
    }
    return operations;
  }

  window.core = {
    initialize: function () {
      return { name: publication().name, worlds: publication().worlds.length };
    },
    createWorld: function (worldId) {
      var world = findWorld(worldId);
      if (!world) return null;
      transaction(unitOperations(world));
      return { worldId: worldId, units: world.units.length };
    },
    clearWorld: function (worldId) {
      var world = findWorld(worldId);
      if (!world) return null;
      var operations = [];
      for (var i = 0; i < world.units.length; i++) {
        operations.push({ functionName: 'removeProxy', args: [worldId, world.units[i].id] });
      }
      transaction(operations);
      return { worldId: worldId };
    },
    transactionCompleted: function (uuid) {
      var done = pending[uuid];
      delete pending[uuid];
      if (done) done();
    },
    on: function (id, type, handler) {
      (handlers[id + '/' + type] = handlers[id + '/' + type] || []).push(handler);
    },
    triggerEvent: function (id, type, args) {
      var list = handlers[id + '/' + type] || [];
      for (var i = 0; i < list.length; i++) list[i].apply(null, args || []);
      return { id: id, type: type, handled: list.length };
    },
    triggerFunction: function (id, name, args) {
      return window.core.triggerEvent(id, 'fn:' + name, args);
    },
    unregisterViewProxy: function (id) {
      for (var key in handlers) {
        if (key.indexOf(id + '/') === 0) delete handlers[key];
      }
    }
  };

  window.main = function (rootPath, assetsPath, cachePath, mainViewId, width, height) {
    var desc = publication();
    var worldId = desc.mainWorld || desc.worlds[0].id;
    var setup = [
      { functionName: 'createProxy', args: [worldId, { type: 'object', stype: 'TMWorld', worlds: [worldId],
        constraint: { x: 0, y: 0, width: width, height: height, scaleX: 1, scaleY: 1 } }] },
      { functionName: 'addProxy', args: [mainViewId, worldId, 0] }
    ];
    window.core.on('next-1', 'TOUCH_UP', function () {
      transaction([{ functionName: 'setProperty', args: ['title-1', 'html', '<p>See you soon</p>'] }]);
    });
    transaction(setup.concat(unitOperations(findWorld(worldId))), function () {
      nativeCall('setData', [{ name: desc.name, mainWorld: worldId, root: rootPath, assets: assetsPath,
        cache: cachePath, width: width, height: height }]);
    });
    return { mainViewId: mainViewId, mainWorld: worldId };
  };
})(this);
