;; Carries exceptions through core.async channels as values: go-try and thread! put whatever the
;; body threw on the channel, and throw-if-error or <? rethrows it on the taking side.
(ns puppetlabs.orchestrator.async
  "core.async helpers that carry exceptions through channels as values."
  (:require [clojure.core.async :as async])
  (:import (java.util.concurrent Executor)))

(defn throw-if-error
  "Throw v when it is a Throwable, otherwise return it."
  [v]
  (if (instance? Throwable v) (throw v) v))

(defmacro <?
  "Take from a channel inside a go block, rethrowing a Throwable value."
  [ch]
  `(throw-if-error (async/<! ~ch)))

(defmacro go-try
  "Like go, but the channel's value is the Throwable the body threw, if any."
  [& body]
  `(async/go (try ~@body (catch Throwable e# e#))))

(defmacro thread!
  "Run body on executor; returns a channel of its value, or of the Throwable it threw."
  [executor & body]
  `(let [c# (async/chan 1)]
     (.execute ^Executor ~executor
               (fn [] (let [v# (try ~@body (catch Throwable e# e#))]
                        ;; put! cannot take nil, so a nil result closes the channel instead.
                        (if (nil? v#) (async/close! c#) (async/put! c# v#)))))
     c#))
