// SPDX-License-Identifier: MIT
// Stand-in for the SCOrderBridge contract (not in this repo), one deployment per bridge chain, for
// local runs on ganache. Users create, take and cancel orders (the events the service relays); the
// service locks, unlocks and refunds each side. Statuses are model.BridgeStatus codes.
pragma solidity ^0.8.20;

import "./OrderCore.sol";

contract SCOrderBridge {
    uint256 constant PENDING = 0;
    uint256 constant LOCKED = 1;
    uint256 constant UNLOCKED = 3;
    uint256 constant REFUNDED = 4;

    mapping(bytes32 => uint256) public state;
    mapping(bytes32 => bytes32) private hashlocks; // set where this bridge holds the order

    event OrderCreated(bytes32 orderId, OrderCore orderCore);
    event OrderTaken(bytes32 orderId);
    event OrderCanceled(bytes32 orderId);

    function createOrder(OrderCore calldata core) external {
        require(hashlocks[core.orderId] == bytes32(0), "order exists");
        hashlocks[core.orderId] = core.hashlock;
        emit OrderCreated(core.orderId, core);
    }

    function takeOrder(bytes32 orderId) external {
        emit OrderTaken(orderId);
    }

    function cancelOrder(bytes32 orderId) external {
        emit OrderCanceled(orderId);
    }

    function lockSourceAsset(bytes32 orderId) external {
        move(orderId, PENDING, LOCKED);
    }

    function lockTargetAsset(bytes32 orderId) external {
        move(orderId, PENDING, LOCKED);
    }

    function unlockSourceAsset(bytes32 orderId, bytes calldata secret) external {
        unlock(orderId, secret);
    }

    function unlockTargetAsset(bytes32 orderId, bytes calldata secret) external {
        unlock(orderId, secret);
    }

    function refundSourceAsset(bytes32 orderId) external {
        move(orderId, LOCKED, REFUNDED);
    }

    function refundTargetAsset(bytes32 orderId) external {
        move(orderId, LOCKED, REFUNDED);
    }

    function unlock(bytes32 orderId, bytes calldata secret) private {
        require(hashlocks[orderId] == bytes32(0) || hashlocks[orderId] == keccak256(secret), "wrong secret");
        move(orderId, LOCKED, UNLOCKED);
    }

    function move(bytes32 orderId, uint256 from, uint256 to) private {
        require(state[orderId] == from, "wrong state");
        state[orderId] = to;
    }
}
